package com.renvenor.maghribia;

/**
 * Blinks the current-time view by flipping the flag on every run.
 */
final class LegacyBlinkRunnable implements Runnable {

	final Audio66735 activity;

	LegacyBlinkRunnable(Audio66735 audio66735) {
		this.activity = audio66735;
	}

	public void run() {
		if (this.activity.timeCurrentView != null) {
			// 0 is View.VISIBLE and 4 is View.INVISIBLE, so consecutive runs alternate shown and
			// hidden.
			if (this.activity.blinkVisible)
				this.activity.timeCurrentView.setVisibility(0);
			else
				this.activity.timeCurrentView.setVisibility(4);
			Audio66735 audio66735 = this.activity;
			boolean flag;
			if (!this.activity.blinkVisible)
				flag = true;
			else
				flag = false;
			audio66735.blinkVisible = flag;
		}
	}
}
