/*
 * Connects the Audio66734 activity to the cache service. It stores the service and its bound flag,
 * and on every connect switches the service to the cache file Audio66734_cache.dat. A disconnect
 * clears both the flag and the reference, so code reading cacheService must allow for null.
 */
package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection implements ServiceConnection {

	final Audio66734 activity;

	AudioCacheConnection(Audio66734 activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName componentName, IBinder binder) {
		this.activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.activity.cacheServiceBound = true;
		this.activity.cacheService.switchCache("Audio66734_cache.dat");
	}

	public void onServiceDisconnected(ComponentName componentName) {
		// On loss of the service it is forgotten as well as the flag.
		this.activity.cacheServiceBound = false;
		this.activity.cacheService = null;
	}
}
