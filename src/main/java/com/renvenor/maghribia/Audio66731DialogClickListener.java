/*
 * Clears the activity's showingTrackInfo flag when any button of its dialog is pressed; the button
 * index is ignored.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class Audio66731DialogClickListener
implements DialogInterface.OnClickListener
{
    final Audio66731 activity;
    
    Audio66731DialogClickListener(Audio66731 audio)
    {
        activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i)
    {
        activity.showingTrackInfo = false;
    }
}
