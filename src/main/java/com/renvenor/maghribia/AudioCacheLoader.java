package com.renvenor.maghribia;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved by AudioCacheSaver from the app's private file FILENAME and answers LOADED
 * with it, or ERROR, each with FILENAME. With no file yet (first run) the map is empty.
 */
public class AudioCacheLoader extends IntentService {
	private static final String LOADED_BROADCAST = "com.renvenor.maghribia.AudioCacheLoader.broadcast.LOADED";
	private static final String ERROR_BROADCAST = "com.renvenor.maghribia.AudioCacheLoader.broadcast.ERROR";
	private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	private static final String FILENAME = "com.renvenor.maghribia.extra.FILENAME";
	private static final String CACHE = "com.renvenor.maghribia.extra.AUDIO_CACHE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(FILENAME);
		Intent done = new Intent(LOADED_BROADCAST);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
			done.putExtra(CACHE, AudioCacheMap.read(in));
		} catch (FileNotFoundException e) {
			done.putExtra(CACHE, new AudioCacheMap());
		} catch (IOException e) {
			done = new Intent(ERROR_BROADCAST);
		}
		done.addCategory(BROADCAST_CATEGORY);
		done.putExtra(FILENAME, fileName);
		sendBroadcast(done);
	}
}
