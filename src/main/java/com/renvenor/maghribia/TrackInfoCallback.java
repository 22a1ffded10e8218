/*
 * Receives loaded track info for one item, removes loading dialog 3 and clears the pending item.
 * It fills the activity's trackInfo fields and clears the loader reference before opening dialog
 * 2.
 */
package com.renvenor.maghribia;

final class TrackInfoCallback
implements TrackInfoLoadListener
{
    final Audio66730 activity;
    final AudioItem item;
    
    TrackInfoCallback(Audio66730 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with the item's title and description and empty artist,
        // album and year.
        if (info != null)
        {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // No stream-status text on this path. The description is the item's subtitle, and the
        // scroll offset returns to 0 so the dialog starts at the top.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getSubtitle();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoLoader = null;
        activity.showDialog(2);
    }
}
