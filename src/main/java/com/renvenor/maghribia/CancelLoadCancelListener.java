/*
 * When its dialog is cancelled, calls cancel(true) on any pending task, forgets the task and its
 * item, and removes dialog 3. With no pending task, nothing happens.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class CancelLoadCancelListener implements DialogInterface.OnCancelListener {

	final Audio66734 activity;

	CancelLoadCancelListener(Audio66734 activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialogInterface) {
		if (this.activity.pendingTask != null) {
			this.activity.pendingTask.cancel(true);
			this.activity.pendingTask = null;
			this.activity.pendingInfoItem = null;
			this.activity.removeDialog(3);
		}
	}
}
