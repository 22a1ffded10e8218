/*
 * A click on any dialog button clears showingTrackInfo, the flag the track-info callbacks set just
 * before they show dialog 2.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class Audio66729DialogClickListener implements DialogInterface.OnClickListener {
    final Audio66729 activity;

    Audio66729DialogClickListener(Audio66729 audio) {
        this.activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
