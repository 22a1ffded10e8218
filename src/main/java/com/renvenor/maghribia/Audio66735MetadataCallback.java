/*
 * Receives stream metadata for one item, fills the Audio66735 activity's track-info fields, then
 * closes dialog 3 and shows dialog 2. Missing metadata gives the plain item title and blank stream
 * text. Otherwise the song title is added under the item title, and a five-line status block is
 * built. Artist, album and year are always blanked, and the scroll position is reset.
 */
package com.renvenor.maghribia;

final class Audio66735MetadataCallback implements MetadataListener {
	final AudioItem item;
	final Audio66735 activity;

	Audio66735MetadataCallback(Audio66735 audio66735, AudioItem audioItem) {
		this.activity = audio66735;
		this.item = audioItem;
	}

	@Override
	public void onMetadata(StreamInfo streamInfo) {
		this.activity.removeDialog(3);
		this.activity.pendingTrackItem = null;
		// This compares by identity, so only the exact instance returned by StreamInfo.empty()
		// counts as empty.
		if (streamInfo == null || streamInfo == StreamInfo.empty()) {
			this.activity.trackInfoTitle = this.item.getTitle();
			this.activity.trackInfoShoutcast = "";
		} else {
			String propertyStr = System.getProperty("line.separator");
			// A song title goes under the title after one blank line, e.g. "Radio" and "News"
			// give "Radio\n\nNews".
			if (streamInfo.getSongTitle().length() > 0) {
				this.activity.trackInfoTitle = this.item.getTitle() + propertyStr + propertyStr + streamInfo.getSongTitle();
			} else {
				this.activity.trackInfoTitle = this.item.getTitle();
			}
			// Builds five lines joined by the platform separator: online or offline (any nonzero
			// status is online), current with unique listeners, peak, maximum, and bitrate. No
			// separator follows the last line.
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
		this.activity.trackInfoDescription = this.item.getSubtitle();
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// This activity tracks its load as trackInfoLoader, which is dropped after the showing
		// flag is set and before the dialog is shown.
		this.activity.trackInfoLoader = null;
		this.activity.showDialog(2);
	}
}
