/*
 * Receiver the activity registers in onStart for the ringtone service's RINGTONE_SET and ERROR
 * actions; both branches do nothing, so neither outcome changes the screen.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from SetRingtoneService.
 */
public class Audio66729$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio66729 activity;

	public Audio66729$SetRingtoneReceiver(Audio66729 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.renvenor.maghribia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// nothing to do
		} else if ("com.renvenor.maghribia.SetRingtoneService.ERROR".equals(action)) {
			// nothing to do
		}
	}
}
