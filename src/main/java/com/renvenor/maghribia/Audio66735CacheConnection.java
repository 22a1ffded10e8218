/*
 * Connects the Audio66735 activity to the cache service. It stores the service and its bound flag,
 * and on each connect switches the service to the cache file Audio66735_cache.dat.
 */
package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio66735CacheConnection implements ServiceConnection {

	final Audio66735 activity;

	Audio66735CacheConnection(Audio66735 audio66735) {
		this.activity = audio66735;
	}

	public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder)
				.getService();
		this.activity.cacheServiceBound = true;
		// This switch runs on every connect, so a reconnect selects this activity's file again.
		this.activity.audioCacheService.switchCache("Audio66735_cache.dat");
	}

	public void onServiceDisconnected(ComponentName componentname) {
		// On loss of the service it is forgotten as well as the flag.
		this.activity.cacheServiceBound = false;
		this.activity.audioCacheService = null;
	}
}
