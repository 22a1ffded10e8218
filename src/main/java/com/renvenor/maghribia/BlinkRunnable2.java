package com.renvenor.maghribia;

import android.view.View;

/**
 * Blinks the current-time view by flipping the flag on every run.
 */
final class BlinkRunnable2 implements Runnable {

	final Audio66734 activity;

	BlinkRunnable2(Audio66734 activity) {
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
