/*
 * Holds one activity and one scroll view, and on each run scrolls that view to the activity's
 * current trackInfoScrollY, with x fixed at 0.
 */
package com.renvenor.maghribia;

import android.widget.ScrollView;

/**
 * Restores the track-info dialog's saved vertical scroll offset.
 */
final class Audio66735ScrollRunnable implements Runnable {
	final Audio66735 activity;
	final ScrollView scrollView;

	Audio66735ScrollRunnable(Audio66735 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	public void run() {
		// The offset is read when the runnable runs, not when it is built, so a later change to
		// the field is still used.
		this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
