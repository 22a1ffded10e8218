package com.renvenor.maghribia;

/**
 * Shows the info dialog with only the item's own title and subtitle, blanking every looked-up
 * field.
 */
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
        Audio66729.stopTrackInfoLoading(this.activity);
        // The loader is cleared before the fields are set here, unlike in the callbacks.
        Audio66729.clearTrackInfoLoader(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoSubtitle = this.item.getSubtitle();
        Audio66729.prepareTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
