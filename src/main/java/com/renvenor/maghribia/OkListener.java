package com.renvenor.maghribia;

import android.content.DialogInterface;

/**
 * The track-info dialog's OK button clears the showing flag.
 */
final class OkListener implements DialogInterface.OnClickListener {
	final Audio66735 activity;

	OkListener(Audio66735 activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
