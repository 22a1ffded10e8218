package com.renvenor.maghribia;

/**
 * One entry of the audio cache. The map changes its fields; others get copies.
 */
public final class CacheItem {
	private static final CacheItem EMPTY = new CacheItem();

	String path = "";
	CacheState state = CacheState.NONE;
	boolean available;
	int progress;

	static CacheItem empty() {
		return EMPTY;
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.path = path;
		item.state = state;
		item.available = available;
		item.progress = progress;
		return item;
	}

	public boolean isAvailable() {
		return available;
	}

	public CacheState getState() {
		return state;
	}
}
