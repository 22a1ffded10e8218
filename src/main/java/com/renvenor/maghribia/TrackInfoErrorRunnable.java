package com.renvenor.maghribia;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
    final Audio66730 activity;
    
    TrackInfoErrorRunnable(Audio66730 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Removes dialog 3 first, then reports the failure in a long toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
