package com.renvenor.maghribia;

/**
 * Opens dialog 2 with only the item's title and URL. All other fields are cleared to empty
 * strings.
 */
final class TrackInfoRunnableV2
implements Runnable
{
    final Audio66731 activity;
    final AudioItem item;
    
    TrackInfoRunnableV2(Audio66731 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio66731.access$4400(activity);
        Audio66731.access$5100(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoUrl = item.getUrl();
        Audio66731.access$4800(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
