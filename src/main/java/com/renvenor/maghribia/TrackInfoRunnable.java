package com.renvenor.maghribia;

/**
 * Opens dialog 2 with only the item's title and URL. All other fields are cleared to empty
 * strings.
 */
final class TrackInfoRunnable
implements Runnable
{
    final Audio66730 activity;
    final AudioItem item;
    
    TrackInfoRunnable(Audio66730 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio66730.access$4400(activity);
        Audio66730.access$5100(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoUrl = item.getUrl();
        Audio66730.access$4800(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
