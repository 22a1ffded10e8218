/*
 * Each run flips currentTimeView between visible and invisible, so repeated runs make it blink.
 * blinkVisible picks the state to apply and is then inverted; a null view leaves the flag
 * unchanged.
 */
package com.renvenor.maghribia;

import android.view.View;

final class ToggleVisibilityRunnable
	implements Runnable
{
	final Audio66732 activity;
	
	ToggleVisibilityRunnable(Audio66732 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		if (activity.currentTimeView != null)
		{
			if (activity.blinkVisible)
				activity.currentTimeView.setVisibility(View.VISIBLE);
			else
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
};
