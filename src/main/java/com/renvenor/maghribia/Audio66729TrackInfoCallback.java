/*
 * Takes the loaded tag data for one item and fills the activity's track-info fields, using artist,
 * album and year when info is present and blanks when it is null. The stream block is always
 * cleared and the scroll position reset. It sets showingTrackInfo and replaces dialog 3 with
 * dialog 2.
 */
package com.renvenor.maghribia;

final class Audio66729TrackInfoCallback implements TrackInfoLoadListener {
    final Audio66729 activity;
    final AudioItem item;

    Audio66729TrackInfoCallback(Audio66729 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getSubtitle();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoLoader = null;
        this.activity.showDialog(2);
    }
}
