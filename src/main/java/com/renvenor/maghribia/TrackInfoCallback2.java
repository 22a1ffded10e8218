package com.renvenor.maghribia;

final class TrackInfoCallback2
	implements TrackInfoListener
{
	final Audio66732 activity;
	final AudioItem item;
	
	TrackInfoCallback2(Audio66732 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		Audio66732.access$4400(activity);
		activity.trackInfoTitle = item.getTitle();
		// Null info blanks artist, album and year; title and image always come from the item, and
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
		activity.trackInfoImage = this.item.getImageUrl();
		Audio66732.access$4800(activity);
		activity.showingTrackInfo = true;
		Audio66732.access$5100(activity);
		activity.showDialog(2);
	}
};
