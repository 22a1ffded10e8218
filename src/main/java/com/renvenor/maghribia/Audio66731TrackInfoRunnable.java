/*
 * Runnable that fills the activity's shared track-info fields straight from one item, with no tag
 * lookup, then replaces dialog 3 with dialog 2.
 */
package com.renvenor.maghribia;

/**
 * Opens dialog 2 with only the item's title and description. All other fields are cleared to empty
 * strings.
 */
final class Audio66731TrackInfoRunnable
implements Runnable
{
    final Audio66731 activity;
    final AudioItem item;
    
    Audio66731TrackInfoRunnable(Audio66731 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getSubtitle();
        // Zero makes the scroll runnable open the new dialog at the top.
        activity.trackInfoScrollY = 0;
        // Stays true until the dialog's click or cancel listener clears it.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
