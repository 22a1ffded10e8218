/*
 * Clears the screen's showingTrackInfo flag when the dialog it listens to is cancelled, as
 * OkListener does on OK.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class InfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio66735 activity;

	InfoCancelListener(Audio66735 activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
