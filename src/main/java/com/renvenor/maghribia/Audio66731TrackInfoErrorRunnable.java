package com.renvenor.maghribia;

import android.widget.Toast;

final class Audio66731TrackInfoErrorRunnable
implements Runnable
{
    final Audio66731 activity;
    
    Audio66731TrackInfoErrorRunnable(Audio66731 audio)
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
