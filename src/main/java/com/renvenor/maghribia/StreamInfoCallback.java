/*
 * Builds the track-info dialog for a stream from its metadata. It removes loading dialog 3, clears
 * the loader, and composes the title and a multi-line status block. Artist, album and year are
 * blanked, the description comes from the item's subtitle, and dialog 2 is shown.
 */
package com.renvenor.maghribia;

final class StreamInfoCallback
implements MetadataListener
{
    final Audio66731 activity;
    final AudioItem item;
    
    StreamInfoCallback(Audio66731 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamInfo info)
    {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        // With a null result or the StreamInfo.empty() instance, the title is just the item's
        // title and the status block is empty.
        if (info != null && info != StreamInfo.empty())
        {
            String s = System.getProperty("line.separator");
            // A non-empty song title follows the item title after a blank line, for example
            // "Station", separator, separator, "Song".
            if (info.getSongTitle().length() > 0)
                activity.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(info.getSongTitle()).toString();
            else
                activity.trackInfoTitle = item.getTitle();
            // Status lines are joined by the platform line separator. They are online or offline
            // (any nonzero status counts as online), then current and unique listeners, peak
            // listeners, max listeners and bitrate, each formatted through a string resource.
            StringBuilder builder = (new StringBuilder()).append(info.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)).append(s).append(activity.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())
            })).append(s).append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(info.getPeakListeners())
            })).append(s).append(activity.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(info.getMaxListeners())
            })).append(s).append(activity.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(info.getBitrate())
            }));
            activity.trackInfoShoutcast = builder.toString();
        } else
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getSubtitle();
        // Reset so the dialog opens at the top; pendingItem is cleared because the request is
        // finished.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
