/*
 * Scrolls the given view to the saved trackInfoScrollY. The track-info callbacks reset that value
 * to 0, so a newly filled dialog starts at the top.
 */
package com.renvenor.maghribia;

import android.widget.ScrollView;

final class Audio66729ScrollRunnable implements Runnable {
    final Audio66729 activity;
    final ScrollView scrollView;

    Audio66729ScrollRunnable(Audio66729 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
