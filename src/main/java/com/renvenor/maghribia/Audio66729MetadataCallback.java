/*
 * Takes stream metadata for one item, fills the activity's track-info fields from it, and then
 * replaces dialog 3 with dialog 2. With real info it builds a combined title and a block of status
 * and listener lines. With null or the empty instance it uses the item's own title and leaves the
 * block blank. Artist, album and year are blanked in every case, and the scroll position is reset
 * so the dialog opens at the top.
 */
package com.renvenor.maghribia;

final class Audio66729MetadataCallback implements MetadataListener {
    final Audio66729 activity;
    final AudioItem item;

    Audio66729MetadataCallback(Audio66729 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamInfo info) {
        this.activity.removeDialog(3);
        this.activity.pendingTrackInfoItem = null;
        // StreamInfo.empty() is compared by reference, so only that exact instance counts as no
        // data.
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // The two separators leave a blank line between the item title and the song title.
                this.activity.trackInfoTitle = this.item.getTitle() + newLine + newLine + info.getSongTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            String str = "";
            // Any nonzero status is shown as online.
            if (info.getStatus() != 0) {
                str = this.activity.getString(R.string.metadata_status_online);
            } else {
                str = this.activity.getString(R.string.metadata_status_offline);
            }
            // Builds five lines from formatted string resources: status, current and unique
            // listeners, peak listeners, max listeners, and bitrate.
            this.activity.trackInfoShoutcast = str + newLine + this.activity.getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())) + newLine + this.activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())) + newLine + this.activity.getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())) + newLine + this.activity.getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate()));
        } else {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        }
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getSubtitle();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoLoader = null;
        this.activity.showDialog(2);
    }
}
