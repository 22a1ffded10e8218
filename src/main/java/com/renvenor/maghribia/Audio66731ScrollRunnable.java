/*
 * Restores the given ScrollView to the vertical offset saved in activity.trackInfoScrollY, with
 * the horizontal offset kept at 0.
 */
package com.renvenor.maghribia;

import android.widget.ScrollView;

final class Audio66731ScrollRunnable
implements Runnable
{
    final Audio66731 activity;
    final ScrollView scrollView;
    
    Audio66731ScrollRunnable(Audio66731 audio, ScrollView view)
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
