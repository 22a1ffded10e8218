package com.renvenor.maghribia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset, or a remote file fetched over HTTP) into the shared Ringtones,
 * Notifications or Alarms folder, registers the copy with the media store and makes it the
 * default sound of that type. Broadcasts RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.renvenor.maghribia.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.renvenor.maghribia.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.renvenor.maghribia.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);

		String action = "com.renvenor.maghribia.SetRingtoneService.ERROR";
		try {
			String directory = Environment.DIRECTORY_RINGTONES;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
			}
			String name = Uri.parse(item.getUri()).getLastPathSegment();

			InputStream in;
			if (item.isAsset()) {
				in = getAssets().open(folder + "/" + item.getUri());
			} else {
				in = new URL(item.getUri()).openStream();
			}
			try {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
				values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
				values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				// From API 29 the media store places the file itself; before, the copy is written
				// to the public folder and its path registered.
				File file = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				} else {
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					dir.mkdirs();
					file = new File(dir, name);
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				}
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					OutputStream out = file != null ? new FileOutputStream(file)
							: getContentResolver().openOutputStream(uri);
					try {
						byte[] buffer = new byte[8192];
						int count;
						while ((count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
						}
					} finally {
						out.close();
					}
					// Needs WRITE_SETTINGS; without it the system throws SecurityException.
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					action = "com.renvenor.maghribia.SetRingtoneService.RINGTONE_SET";
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}
}
