package com.renvenor.maghribia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given as a file path or a remote file's URL and hands them to a
 * TrackInfoLoadListener; null when there are none or they cannot be read.
 */
final class FileInfoTask extends AudioLoadTask<String, TrackInfo> {
	private final TrackInfoLoadListener listener;

	FileInfoTask(TrackInfoLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		String path = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (path.contains("://")) {
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				retriever.setDataSource(path);
			}
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		listener.onTrackInfoLoaded(result);
	}
}
