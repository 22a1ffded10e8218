package com.renvenor.maghribia;

/**
 * The state of one item in the audio cache. It travels by name() in the STATUS extra.
 */
public enum CacheState {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
