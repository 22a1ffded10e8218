package com.renvenor.maghribia;

import android.widget.ScrollView;

final class ScrollRunnableV2
implements Runnable
{
    final Audio66731 activity;
    final ScrollView scrollView;
    
    ScrollRunnableV2(Audio66731 audio, ScrollView view)
    {
        activity = audio;
        scrollView = view;
    }

    @Override
    public final void run()
    {
        // Scrolls to the saved trackInfoScrollY; the horizontal offset is always 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
