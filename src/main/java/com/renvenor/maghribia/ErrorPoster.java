/*
 * Fills the screen's track-info fields from the item alone, blanking artist, album, year and
 * trackInfoShoutcast, resets the scroll and opens dialog 2; being a Runnable, it can be posted to
 * the screen's thread.
 */
package com.renvenor.maghribia;

/**
 * Shows dialog 2 with only the item's title and description, when its asset cannot be opened.
 */
final class ErrorPoster implements Runnable {
	final Audio66735 activity;
	final AudioItem item;

	ErrorPoster(Audio66735 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public void run() {
		this.activity.removeDialog(3);
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoLoader = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getSubtitle();
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
