/*
 * Fills the activity's track-info fields from loaded tag data for one item, then closes dialog 3
 * and shows dialog 2. The title and description always come from the item itself, and the stream
 * text is blanked.
 */
package com.renvenor.maghribia;

final class Audio66734TrackInfoCallback implements TrackInfoLoadListener {
	final AudioItem item;
	final Audio66734 activity;

	Audio66734TrackInfoCallback(Audio66734 audio66734, AudioItem audioItem) {
		this.activity = audio66734;
		this.item = audioItem;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.pendingInfoItem = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		// A null result gives blank artist, album and year instead of failing.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.getArtist();
			this.activity.trackInfoAlbum = trackInfo.getAlbum();
			this.activity.trackInfoYear = trackInfo.getYear();
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getSubtitle();
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTask = null;
		this.activity.showDialog(2);
	}
}
