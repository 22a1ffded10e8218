/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info text. It changes no
 * activity field.
 */
package com.renvenor.maghribia;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	final Audio66734 activity;

	ShowTrackInfoErrorTask(Audio66734 audio66734) {
		this.activity = audio66734;
	}

	public void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
