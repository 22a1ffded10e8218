/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, for example with Back.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class Audio66731DialogCancelListener
implements DialogInterface.OnCancelListener
{
    final Audio66731 activity;
    
    Audio66731DialogCancelListener(Audio66731 audio)
    {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }
}
