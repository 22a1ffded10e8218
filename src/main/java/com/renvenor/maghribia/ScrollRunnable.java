/*
 * Restores the given ScrollView to the saved activity.trackInfoScrollY vertical offset, with the
 * horizontal offset at 0.
 */
package com.renvenor.maghribia;

import android.widget.ScrollView;

final class ScrollRunnable
implements Runnable
{
    final Audio66730 activity;
    final ScrollView scrollView;
    
    ScrollRunnable(Audio66730 audio, ScrollView view)
    {
        activity = audio;
        scrollView = view;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
