/*
 * Any click on its dialog clears the activity's showingTrackInfo flag, whichever button was
 * pressed.
 */
package com.renvenor.maghribia;

import android.content.DialogInterface;

final class ClearFlagClickListener implements DialogInterface.OnClickListener {

	final Audio66734 activity;

	ClearFlagClickListener(Audio66734 activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		this.activity.showingTrackInfo = false;
	}
}
