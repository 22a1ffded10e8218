package com.renvenor.maghribia;

final class ShowTrackInfoRunnable
	implements Runnable
{
	final Audio66732 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio66732 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description; artist, album, year and server
		// fields are blanked.
		activity.removeDialog(3);
		this.activity.infoTask = null;
		
		this.activity.pendingInfoItem = null;
		
		activity.trackInfoTitle = this.item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.getSubtitle();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
};
