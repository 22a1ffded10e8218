package com.renvenor.maghribia;

final class Audio66732TrackInfoCallback
	implements TrackInfoLoadListener
{
	final Audio66732 activity;
	final AudioItem item;
	
	Audio66732TrackInfoCallback(Audio66732 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.getTitle();
		// Null info blanks artist, album and year; title and description always come from the item, and
		// the server field is always empty.
		if (info != null)
		{
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.getSubtitle();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingInfoItem = null;
		activity.showDialog(2);
	}
};
