package com.renvenor.maghribia;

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
			// 0 is View.VISIBLE and 4 is View.INVISIBLE, so consecutive runs alternate shown and
			// hidden.
			if (this.activity.blinkVisible) {
				this.activity.timeCurrentView.setVisibility(0);
			} else {
				this.activity.timeCurrentView.setVisibility(4);
			}
			Audio66734 fetch = this.activity;
			boolean bool;
			if (!this.activity.blinkVisible) {
				bool = true;
			} else {
				bool = false;
			}
			fetch.blinkVisible = bool;
		}
	}
}
