/*
 * A broadcast receiver whose onReceive is empty, so any intent delivered to it is ignored.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66730$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio66730 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
