/*
 * Connects the activity to the cache service. On connect it stores the service, sets cacheActive
 * and switches the service to this screen's cache file, which differs from Audio66729's. On
 * disconnect it clears cacheActive and the reference.
 */
package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio66730CacheConnection implements ServiceConnection {
    final Audio66730 audio;

    Audio66730CacheConnection(Audio66730 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder has to be a ServiceBinder for this cast to succeed.
        audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheActive = true;
        audio.cacheService.switchCache("Audio66730_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        audio.cacheActive = false;
        // The lost service is forgotten after the active flag is cleared.
        audio.cacheService = null;
    }
}
