package com.renvenor.maghribia;

/**
 * Shows dialog 2 with only the item's title and description, with all tag and stream fields blank.
 */
final class ApplyTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio66734 activity;

	ApplyTrackInfoTask(Audio66734 audio66734, AudioItem audioItem) {
		this.activity = audio66734;
		this.item = audioItem;
	}

	public void run() {
		this.activity.removeDialog(3);
		this.activity.pendingInfoItem = null;
		// Here the pending task is cleared before the fields are filled, unlike the listeners.
		this.activity.pendingTask = null;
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
