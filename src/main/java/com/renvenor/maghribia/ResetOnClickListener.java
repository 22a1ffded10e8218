/*
 * Clears showingTrackInfo when any button of its dialog is clicked; which is ignored, so every
 * button has the same effect.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class ResetOnClickListener
	implements DialogInterface.OnClickListener
{
	final Audio66732 activity;
	
	ResetOnClickListener(Audio66732 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which)
	{
		activity.showingTrackInfo = false;
	}
};
