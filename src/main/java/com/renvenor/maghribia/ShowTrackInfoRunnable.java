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
		// Shows dialog 2 with only the item's title and image; artist, album, year and server
		// fields are blanked.
		activity.removeDialog(3);
		Audio66732.access$4400(this.activity);
		
		Audio66732.access$5100(this.activity);
		
		activity.trackInfoTitle = this.item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoImage = this.item.getImageUrl();
		Audio66732.access$4800(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
};
