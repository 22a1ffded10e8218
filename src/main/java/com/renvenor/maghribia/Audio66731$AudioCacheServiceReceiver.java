/*
 * Receiver for audio-cache broadcasts that holds a reference to the activity; its onReceive takes
 * no action on any intent.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66731$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio66731 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // No cache events are handled here.
    }
}
