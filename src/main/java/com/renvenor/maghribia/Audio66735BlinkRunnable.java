/*
 * Toggles the current-time view between shown and hidden on each run, and does nothing while the
 * activity has no such view. The activity's blinkVisible flag carries the phase between runs.
 */
package com.renvenor.maghribia;

import android.view.View;

final class Audio66735BlinkRunnable implements Runnable {

	final Audio66735 activity;

	Audio66735BlinkRunnable(Audio66735 audio66735) {
		this.activity = audio66735;
	}

	public void run() {
		if (this.activity.timeCurrentView != null) {
			// Consecutive runs alternate shown and hidden.
			if (this.activity.blinkVisible)
				this.activity.timeCurrentView.setVisibility(View.VISIBLE);
			else
				this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
			this.activity.blinkVisible = !this.activity.blinkVisible;
		}
	}
}
