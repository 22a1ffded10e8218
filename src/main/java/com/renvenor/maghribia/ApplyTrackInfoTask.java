package com.renvenor.maghribia;

/**
 * Shows dialog 2 with only the item's title and art, with all tag and stream fields blank.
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
		Audio66734.clearTrackInfoState(this.activity);
		// Here the dialog is prepared before the fields are filled, unlike the listeners.
		Audio66734.prepareTrackInfoDialog(this.activity);
		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoExtra = this.item.getArtUri();
		Audio66734.refreshTrackInfoFields(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
