/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, for example with the
 * back key.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class ResetOnCancelListener
	implements DialogInterface.OnCancelListener
{
	final Audio66732 activity;
	
	ResetOnCancelListener(Audio66732 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface)
	{
		activity.showingTrackInfo = false;
	}
};
