/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts on behalf of the activity
 * passed to its constructor. Both actions are matched, but neither branch does anything, so each
 * broadcast is received without effect.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66734$SetRingtoneReceiver
extends BroadcastReceiver
{
	final Audio66734 activity;

	public Audio66734$SetRingtoneReceiver(Audio66734 value)
	{
		activity = value;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.renvenor.maghribia.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.renvenor.maghribia.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
