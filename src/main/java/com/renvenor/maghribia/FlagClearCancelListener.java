/*
 * Cancelling its dialog clears showingTrackInfo, so leaving by cancel resets the flag just as a
 * button click does.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class FlagClearCancelListener implements DialogInterface.OnCancelListener {

	final Audio66734 activity;

	FlagClearCancelListener(Audio66734 activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialogInterface) {
		this.activity.showingTrackInfo = false;
	}
}
