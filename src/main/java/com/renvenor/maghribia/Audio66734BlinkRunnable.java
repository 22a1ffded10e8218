/*
 * Toggles the current-time view between shown and hidden on each run, and does nothing while the
 * activity has no such view. The activity's blinkVisible flag carries the phase from one run to
 * the next.
 */
package com.renvenor.maghribia;

import android.view.View;

final class Audio66734BlinkRunnable implements Runnable {

	final Audio66734 activity;

	Audio66734BlinkRunnable(Audio66734 activity) {
		this.activity = activity;
	}

	public void run() {
		if (this.activity.timeCurrentView != null) {
			// Consecutive runs alternate shown and hidden.
			if (this.activity.blinkVisible) {
				this.activity.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			this.activity.blinkVisible = !this.activity.blinkVisible;
		}
	}
}
