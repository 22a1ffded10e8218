/*
 * Receives stream metadata for one item, turns it into the activity's track-info fields, then
 * closes dialog 3 and shows dialog 2. With no metadata, only the item title is shown and the
 * stream text is blank. Otherwise the song title is added under the item title, and a five-line
 * status block is built from the stream's status, listener counts and bitrate. Artist, album and
 * year are always blanked, and the scroll position is reset to the top.
 */
package com.renvenor.maghribia;

final class Audio66734MetadataCallback implements MetadataListener {
	final AudioItem item;
	final Audio66734 activity;

	Audio66734MetadataCallback(Audio66734 audio66734, AudioItem audioItem) {
		this.activity = audio66734;
		this.item = audioItem;
	}

	@Override
	public void onMetadata(StreamInfo streamInfo) {
		this.activity.removeDialog(3);
		this.activity.pendingInfoItem = null;
		// The empty check compares by identity, so only the instance returned by
		// StreamInfo.empty() takes this branch, not an equal copy.
		if (streamInfo == null || streamInfo == StreamInfo.empty()) {
			this.activity.trackInfoTitle = this.item.getTitle();
			this.activity.trackInfoShoutcast = "";
		} else {
			String propertyStr = System.getProperty("line.separator");
			// A song title goes under the title after one blank line, e.g. "Radio" and "News"
			// give "Radio\n\nNews" where the separator is "\n".
			if (streamInfo.getSongTitle().length() > 0) {
				this.activity.trackInfoTitle = this.item.getTitle() + propertyStr + propertyStr + streamInfo.getSongTitle();
			} else {
				this.activity.trackInfoTitle = this.item.getTitle();
			}
			// Builds five lines joined by the platform separator: online or offline (any nonzero
			// status counts as online), current and unique listeners, peak listeners, maximum
			// listeners, and bitrate. No separator follows the last line.
			this.activity.trackInfoShoutcast = new StringBuilder()
					.append(streamInfo.getStatus()!= 0?this.activity.getString(R.string.metadata_status_online): this.activity.getString(R.string.metadata_status_offline))
					.append(propertyStr)
					.append(this.activity.getString(R.string.metadata_current_listeners, new Object[]
					{Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())}))
					.append(propertyStr)
					.append(this.activity.getString(R.string.metadata_peak_listeners, new Object[]
					{Integer.valueOf(streamInfo.getPeakListeners())}))
					.append(propertyStr)
					.append(this.activity.getString(R.string.metadata_max_listeners, new Object[]
					{Integer.valueOf(streamInfo.getMaxListeners())}))
					.append(propertyStr)
					.append(this.activity.getString(R.string.metadata_bitrate, new Object[]
					{Integer.valueOf(streamInfo.getBitrate())})).toString();
		}
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		// The description always comes from the item's subtitle, whether or not metadata arrived.
		this.activity.trackInfoDescription = this.item.getSubtitle();
		this.activity.trackInfoScrollY = 0;
		// The flag is set before the pending task is cleared and the dialog shown; the dialog
		// listeners clear it again.
		this.activity.showingTrackInfo = true;
		this.activity.pendingTask = null;
		this.activity.showDialog(2);
	}
}
