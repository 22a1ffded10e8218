/*
 * Handles a cancelled dialog. It stops a running track-info load with interruption allowed, drops
 * the loader and the pending item, and removes dialog 3. With no loader it does nothing, and
 * dialog 3 is left alone.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class Audio66729CancelListener implements DialogInterface.OnCancelListener {
    final Audio66729 activity;

    Audio66729CancelListener(Audio66729 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.activity.trackInfoLoader != null) {
            this.activity.trackInfoLoader.cancel(true);
            this.activity.trackInfoLoader = null;
            this.activity.pendingTrackInfoItem = null;
            this.activity.removeDialog(3);
        }
    }
}
