/*
 * Fills the track-info fields from the item alone, with artist, album, year and the stream block
 * blank. It clears the loader and the pending item and replaces dialog 3 with dialog 2. The
 * resulting state matches what the metadata callback produces for null info.
 */
package com.renvenor.maghribia;

final class Audio66729ResetRunnable implements Runnable {
    final Audio66729 activity;
    final AudioItem item;

    Audio66729ResetRunnable(Audio66729 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoLoader = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getSubtitle();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
