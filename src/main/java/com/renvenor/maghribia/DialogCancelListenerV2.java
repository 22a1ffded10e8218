package com.renvenor.maghribia;

import android.content.DialogInterface;

final class DialogCancelListenerV2
implements DialogInterface.OnCancelListener
{
    final Audio66731 activity;
    
    DialogCancelListenerV2(Audio66731 audio)
    {
        activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // Cancelling the dialog clears showingTrackInfo, the same as a button click does.
        activity.showingTrackInfo = false;
    }
}
