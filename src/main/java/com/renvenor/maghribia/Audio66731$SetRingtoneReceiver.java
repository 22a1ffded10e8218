/*
 * Receiver that onStart registers for the ringtone service's RINGTONE_SET and ERROR broadcasts. It
 * compares the action with both names but changes no state and shows nothing.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66731$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio66731 activity;

    public Audio66731$SetRingtoneReceiver(Audio66731 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.renvenor.maghribia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.renvenor.maghribia.SetRingtoneService.ERROR".equals(action);
        }
    }
}
