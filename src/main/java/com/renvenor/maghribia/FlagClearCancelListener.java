package com.renvenor.maghribia;

import android.content.DialogInterface;

/**
 * Cancelling the track-info dialog clears the showing flag.
 */
final class FlagClearCancelListener implements DialogInterface.OnCancelListener {

	final Audio66734 activity;

	FlagClearCancelListener(Audio66734 Audio66734) {
		this.activity = Audio66734;
	}

	public void onCancel(DialogInterface dialogInterface) {
		this.activity.showingTrackInfo = false;
	}
}
