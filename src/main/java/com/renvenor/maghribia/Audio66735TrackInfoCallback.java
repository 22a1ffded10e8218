package com.renvenor.maghribia;

/**
 * Fills the track-info fields from the tags of one item and shows dialog 2.
 */
final class Audio66735TrackInfoCallback implements TrackInfoLoadListener {
	final Audio66735 activity;
	final AudioItem item;

	Audio66735TrackInfoCallback(Audio66735 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public void onTrackInfoLoaded(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		// Without tags, artist, album and year are blank.
		if (info != null) {
			this.activity.trackInfoArtist = info.getArtist();
			this.activity.trackInfoAlbum = info.getAlbum();
			this.activity.trackInfoYear = info.getYear();
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getSubtitle();
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoLoader = null;
		this.activity.showDialog(2);
	}
}
