package com.renvenor.maghribia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track (opened uncompressed with openFd) and hands them to a
 * TrackInfoLoadListener; null when there are none or they cannot be read. Closes the descriptor.
 */
final class AssetInfoTask extends AudioLoadTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoLoadListener listener;

	AssetInfoTask(TrackInfoLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				fd.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		listener.onTrackInfoLoaded(result);
	}
}
