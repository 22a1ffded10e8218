/*
 * Handles a dialog cancel by clearing showingTrackInfo, the same effect a button click has in the
 * click listener.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class Audio66729DismissListener implements DialogInterface.OnCancelListener {
    final Audio66729 activity;

    Audio66729DismissListener(Audio66729 audio) {
        this.activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
