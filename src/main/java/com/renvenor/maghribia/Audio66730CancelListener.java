/*
 * When the track-info loading dialog is cancelled while a load is running, cancels the loader with
 * interruption and clears the loader and the pending item. It then removes dialog 3 so that dialog
 * is built anew the next time; with no loader it does nothing.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class Audio66730CancelListener
implements DialogInterface.OnCancelListener
{
    final Audio66730 activity;
    
    Audio66730CancelListener(Audio66730 audio)
    {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (activity.trackInfoLoader != null)
        {
            activity.trackInfoLoader.cancel(true);
            activity.trackInfoLoader = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
