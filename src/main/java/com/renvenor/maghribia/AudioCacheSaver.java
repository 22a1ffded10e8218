/*
 * Each request replaces the whole file with the map in the layout of AudioCacheMap.write, which
 * AudioCacheLoader reads back; requests are handled one at a time on the service's worker thread.
 */
package com.renvenor.maghribia;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map into the app's private file FILENAME and answers SAVED or ERROR,
 * each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String SAVED_BROADCAST = "com.renvenor.maghribia.AudioCacheSaver.broadcast.SAVED";
	private static final String ERROR_BROADCAST = "com.renvenor.maghribia.AudioCacheSaver.broadcast.ERROR";
	private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	private static final String FILENAME = "com.renvenor.maghribia.extra.FILENAME";
	private static final String CACHE = "com.renvenor.maghribia.extra.AUDIO_CACHE";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The same FILENAME extra is echoed back so the receiver can tell which save finished.
		final String fileName = intent.getStringExtra(FILENAME);
		final AudioCacheMap cache = intent.getParcelableExtra(CACHE);
		// Stays SAVED unless opening, writing or the automatic close throws IOException.
		String result = SAVED_BROADCAST;
		try (DataOutputStream out = new DataOutputStream(
				new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
			cache.write(out);
		} catch (IOException e) {
			result = ERROR_BROADCAST;
		}
		// The reply carries only the file name, not the map.
		Intent done = new Intent(result);
		done.addCategory(BROADCAST_CATEGORY);
		done.putExtra(FILENAME, fileName);
		sendBroadcast(done);
	}
}
