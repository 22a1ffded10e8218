package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2
	implements ServiceConnection
{
	final Audio66732 activity;
	
	CacheServiceConnection2(Audio66732 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder)
	{
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).getService();
		activity.playerAttached = true;
		// The service switches to this activity's cache file right after binding, before anything
		// else uses it.
		activity.audioCacheService.switchCache("Audio66732_cache.dat");
		Audio66732.access$4600();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName)
	{
		// Only the flag is cleared; audioCacheService still holds the old service.
		activity.playerAttached = false;
		Audio66732.access$7400(activity);
		Audio66732.access$4600();
	}
};
