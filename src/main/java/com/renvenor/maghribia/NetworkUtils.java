package com.renvenor.maghribia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The checks of the audio cache. context is the application context, set by AudioCacheService
 * when it is created; the cache's users run only while it exists.
 */
final class NetworkUtils {
	static Context context;

	private NetworkUtils() {
	}

	/** The cache is usable: the external storage that holds the cached files is mounted. */
	static boolean isStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** A queued download may start: a network is connected. */
	static boolean canDownload() {
		ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
