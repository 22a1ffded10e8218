/*
 * Scrolls the track-info view to the saved vertical offset. The offset is read when the runnable
 * runs, not when it is built, so the latest saved value applies.
 */
package com.renvenor.maghribia;

import android.widget.ScrollView;

final class Audio66734ScrollRunnable implements Runnable {

	final Audio66734 activity;
	final ScrollView scrollView;

	Audio66734ScrollRunnable(Audio66734 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	public void run() {
		this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
