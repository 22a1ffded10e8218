/*
 * Binder callbacks for the audio cache service. On connect, the binder is cast to ServiceBinder,
 * the service is stored and marked bound, and the service is switched to the cache file
 * "Audio66731_cache.dat".
 */
package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
implements ServiceConnection
{
    final Audio66731 activity;
    
    CacheServiceConnection(Audio66731 audio)
    {
        activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.cacheServiceBound = true;
        // Called right after binding, so the switch happens before this callback returns.
        activity.audioCacheService.switchCache("Audio66731_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Disconnecting clears cacheServiceBound and forgets the service.
        activity.cacheServiceBound = false;
        activity.audioCacheService = null;
    }
}
