package com.renvenor.maghribia;

/**
 * The audio cache: an item per remote URI, with its file path, state, availability and playback
 * progress.
 */
public interface AudioCacheStore {
	boolean isKnown(String fromURI);

	/** Known, and its file has been downloaded. */
	boolean isCached(String fromURI);

	/** NONE for an unknown item. */
	CacheState getStatus(String fromURI);

	void setListener(AudioCacheListener listener);

	void setProgress(String fromURI, int progress);

	void setProgressState(String fromURI, int progress, CacheState state);

	void setState(String fromURI, CacheState state);

	void setPath(String fromURI, String path);

	String createPath(String fromURI);

	void setAvailable(String fromURI, boolean available);

	String getName(String fromURI);

	/** "" for an unknown item, never null. */
	String getPath(String fromURI);

	String getCacheDirectory();

	/** CacheItem.empty() for an unknown item. */
	CacheItem getItem(String fromURI);
}
