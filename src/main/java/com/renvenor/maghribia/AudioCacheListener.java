package com.renvenor.maghribia;

/**
 * Told by an AudioCacheStore whenever the state of an item is set.
 */
public interface AudioCacheListener {
	void onStateChanged(String fromURI, CacheState state);
}
