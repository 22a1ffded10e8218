/*
 * When the track-info loading dialog is cancelled while a load is running, cancels the loader with
 * interruption and clears the pending item and the loader. It then removes dialog 3 so that dialog
 * is rebuilt on its next showing; with no loader it does nothing.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class Audio66731CancelListener
implements DialogInterface.OnCancelListener
{
    final Audio66731 activity;
    
    Audio66731CancelListener(Audio66731 audio)
    {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (activity.trackInfoLoader != null)
        {
            activity.trackInfoLoader.cancel(true);
            activity.pendingItem = null;
            activity.trackInfoLoader = null;
            activity.removeDialog(3);
        }
    }
}
