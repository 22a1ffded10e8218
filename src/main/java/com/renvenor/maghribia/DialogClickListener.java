/*
 * Clears the activity's showingTrackInfo flag when any button of its dialog is pressed, whatever
 * the index.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class DialogClickListener
implements DialogInterface.OnClickListener
{
    final Audio66730 activity;
    
    DialogClickListener(Audio66730 audio)
    {
        activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i)
    {
        activity.showingTrackInfo = false;
    }
}
