/*
 * Broadcast receiver that keeps a reference to the activity but ignores every intent it receives.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66729$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio66729 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
