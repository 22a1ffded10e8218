/*
 * Broadcast receiver that holds an activity reference; its onReceive has an empty body, so any
 * intent it receives has no effect.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66734$AudioCacheServiceReceiver
extends BroadcastReceiver
{
	Audio66734 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
