package com.renvenor.maghribia;

import android.content.DialogInterface;

/**
 * Cancelling dialog 3 while track info loads stops the loader, forgets the item and closes it.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio66735 activity;

	ProgressCancelListener(Audio66735 activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		if (this.activity.trackInfoLoader != null) {
			this.activity.trackInfoLoader.cancel(true);
			this.activity.trackInfoLoader = null;
			this.activity.pendingTrackItem = null;
			this.activity.removeDialog(3);
		}
	}
}
