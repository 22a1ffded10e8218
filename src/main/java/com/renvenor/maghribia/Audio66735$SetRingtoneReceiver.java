/*
 * Receives the ringtone service's result broadcasts for its activity; onReceive does nothing with
 * them and never reads the stored activity reference.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66735$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio66735 activity;

    public Audio66735$SetRingtoneReceiver(final Audio66735 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Ringtone results need no handling here.
    }
}
