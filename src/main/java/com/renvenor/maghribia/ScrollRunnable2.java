package com.renvenor.maghribia;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll offset; horizontal stays at 0.
 */
final class ScrollRunnable2 implements Runnable {

	final Audio66734 activity;
	final ScrollView scrollView;

	ScrollRunnable2(Audio66734 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	public void run() {
		this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
