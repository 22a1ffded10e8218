/*
 * Scrolls the given ScrollView to trackInfoScrollY, which is read when the runnable runs rather
 * than when it is built, with the horizontal position fixed at 0.
 */
package com.renvenor.maghribia;

import android.widget.ScrollView;

final class ScrollToPositionRunnable
	implements Runnable
{
	final Audio66732 activity;
	final ScrollView scrollView;
	
	ScrollToPositionRunnable(Audio66732 activity, ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run()
	{
		this.scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
};
