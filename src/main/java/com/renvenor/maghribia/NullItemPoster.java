/*
 * Removes dialog 3, as Audio66735TrackInfoCallback does once tags arrive, then shows a long toast
 * saying track info is unavailable.
 */
package com.renvenor.maghribia;

import android.widget.Toast;

final class NullItemPoster implements Runnable {
	final Audio66735 activity;

	NullItemPoster(Audio66735 activity) {
		this.activity = activity;
	}

	public void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
