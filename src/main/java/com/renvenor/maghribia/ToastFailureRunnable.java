/*
 * Reports a failed track-info load by removing dialog 3 and showing a toast. Unlike the success
 * callbacks, it leaves trackInfoLoader and pendingTrackInfoItem as they were.
 */
package com.renvenor.maghribia;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable {
    final Audio66729 activity;

    ToastFailureRunnable(Audio66729 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes loading dialog 3, then shows a long toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
