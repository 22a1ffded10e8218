package com.renvenor.maghribia;

/**
 * A live stream's SHOUTcast status: the seven values of the server's /7.html line.
 */
final class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that stands for "no status"; callers compare with ==.
	 */
	static StreamInfo empty() {
		return EMPTY;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	/**
	 * 0 when the stream is down, anything else when it is up.
	 */
	int getStatus() {
		return status;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	/**
	 * In kbps.
	 */
	int getBitrate() {
		return bitrate;
	}

	/**
	 * Never null; empty when the server names no song.
	 */
	String getSongTitle() {
		return songTitle;
	}
}
