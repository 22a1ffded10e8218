/*
 * Links Audio66732 to the audio cache service. On connect it stores the service, sets
 * cacheServiceBound and switches the service to this screen's cache file; on disconnect it clears
 * both fields.
 */
package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio66732CacheConnection
	implements ServiceConnection
{
	final Audio66732 activity;
	
	Audio66732CacheConnection(Audio66732 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder)
	{
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).getService();
		activity.cacheServiceBound = true;
		// Runs after both fields are set, and selects the cache file name that belongs to this
		// screen.
		activity.audioCacheService.switchCache("Audio66732_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName)
	{
		// The flag is cleared and the lost service is forgotten.
		activity.cacheServiceBound = false;
		activity.audioCacheService = null;
	}
};
