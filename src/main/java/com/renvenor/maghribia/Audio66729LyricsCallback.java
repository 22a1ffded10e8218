package com.renvenor.maghribia;

/**
 * Fills track info from a lookup result and swaps loading dialog 3 for info dialog 2.
 */
final class Audio66729LyricsCallback implements LyricsListener {
    final Audio66729 activity;
    final AudioItem item;

    Audio66729LyricsCallback(Audio66729 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio66729.stopTrackInfoLoading(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result leaves artist, album and year as empty strings, never null.
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This path never shows stream statistics.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoSubtitle = this.item.getSubtitle();
        Audio66729.prepareTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio66729.clearTrackInfoLoader(this.activity);
        this.activity.showDialog(2);
    }
}
