package com.renvenor.maghribia;

/**
 * Receives a track's tags on the UI thread: null when the track has none or could not be read.
 */
interface TrackInfoLoadListener {
	void onTrackInfoLoaded(TrackInfo info);
}
