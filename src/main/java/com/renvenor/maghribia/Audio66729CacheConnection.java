/*
 * Binds the activity to the cache service. On connect it stores the service taken from the binder,
 * sets cacheBound and points the service at this screen's own cache file. On disconnect it clears
 * the flag and the reference.
 */
package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio66729CacheConnection implements ServiceConnection {
    final Audio66729 audio;

    Audio66729CacheConnection(Audio66729 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder, or this cast throws.
        audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheBound = true;
        audio.cacheService.switchCache("Audio66729_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        audio.cacheBound = false;
        // The lost service is forgotten after the bound flag is cleared.
        audio.cacheService = null;
    }
}
