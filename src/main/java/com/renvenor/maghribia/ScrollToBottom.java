package com.renvenor.maghribia;

import android.widget.ScrollView;

/**
 * Restores the track-info dialog's saved vertical scroll offset.
 */
final class ScrollToBottom implements Runnable {
	final Audio66735 activity;
	final ScrollView scrollView;

	ScrollToBottom(Audio66735 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	public void run() {
		this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
