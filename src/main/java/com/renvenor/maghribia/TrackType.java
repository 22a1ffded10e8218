package com.renvenor.maghribia;

import java.util.Locale;

/**
 * Kind of a playlist entry, written in the AudioN_track_types arrays as "asset", "file", "stream"
 * or "playlist". A PLAYLIST entry names a remote .m3u/.pls list and is replaced by its tracks when
 * the playlist is expanded, so it never appears in a built playlist.
 */
public enum TrackType {
	ASSET, FILE, STREAM, PLAYLIST;

	public boolean isLiveStream() {
		return this == STREAM;
	}

	public boolean isLocal() {
		return this == ASSET;
	}

	public static TrackType fromString(String type) {
		return valueOf(type.trim().toUpperCase(Locale.US));
	}
}
