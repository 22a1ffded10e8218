/*
 * When its dialog is cancelled while an info task exists, cancels that task with interruption
 * allowed, clears the pending item and the task, and removes dialog 3; otherwise it does nothing.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener
	implements DialogInterface.OnCancelListener
{
	final Audio66732 activity;
	
	CancelTaskOnCancelListener(Audio66732 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface)
	{
		if (activity.infoTask != null)
		{
			activity.infoTask.cancel(true);
			activity.pendingInfoItem = null;
			activity.infoTask = null;
			activity.removeDialog(3);			
		}
	}
};
