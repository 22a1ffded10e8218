/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class DialogCancelListener
implements DialogInterface.OnCancelListener
{
    final Audio66730 activity;
    
    DialogCancelListener(Audio66730 audio)
    {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }
}
