package com.renvenor.maghribia;

/**
 * Receives a live stream's status on the UI thread: null or StreamInfo.empty() when none was read.
 */
interface MetadataListener {
	void onMetadata(StreamInfo info);
}
