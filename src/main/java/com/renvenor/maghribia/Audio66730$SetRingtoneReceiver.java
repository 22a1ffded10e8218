/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity; onReceive
 * only compares the action string and changes no state, so neither broadcast has a visible effect.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66730$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio66730 activity;

    public Audio66730$SetRingtoneReceiver(Audio66730 audio66730) {
        activity = audio66730;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
	    if (!"com.renvenor.maghribia.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    	"com.renvenor.maghribia.SetRingtoneService.ERROR".equals(action);
	    }
	}
}
