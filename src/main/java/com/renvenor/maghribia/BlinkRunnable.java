/*
 * Each run flips the current-time view between visible and invisible. blinkVisible holds the
 * visibility to apply on the next run, so successive runs alternate. Nothing happens while the
 * view is null, and the runnable does not repost itself.
 */
package com.renvenor.maghribia;

import android.view.View;

final class BlinkRunnable
implements Runnable
{
    final Audio66731 activity;
    
    BlinkRunnable(Audio66731 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        if (activity.currentTimeView != null)
        {
            if (activity.blinkVisible)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
