/*
 * Receives audio cache broadcasts and does nothing with them; its onReceive never reads the
 * package-visible activity field.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66735$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio66735 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Cache broadcasts need no handling here.
    }
}
