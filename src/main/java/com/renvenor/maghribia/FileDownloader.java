/*
 * Requests run one by one on the IntentService worker thread, while a CANCEL intent is acted on at
 * once in onStartCommand through two volatile fields that the download loop checks. A response is
 * checked by HTTP status and content type before anything is written, and outcomes go out as
 * broadcasts tagged with the default category.
 */
package com.renvenor.maghribia;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR, each with FROM_URI as it came. A file that did not finish is
 * deleted. An existing file at TO_PATH is written over.
 */
public class FileDownloader extends IntentService {
	private static final String CANCEL_ACTION = "com.renvenor.maghribia.FileDownloader.action.CANCEL";
	private static final String DOWNLOADING_BROADCAST = "com.renvenor.maghribia.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADED_BROADCAST = "com.renvenor.maghribia.FileDownloader.broadcast.DOWNLOADED";
	private static final String CANCELLED_BROADCAST = "com.renvenor.maghribia.FileDownloader.broadcast.CANCELLED";
	private static final String ERROR_BROADCAST = "com.renvenor.maghribia.FileDownloader.broadcast.ERROR";
	private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";

	private static final String FROM_URI = "com.renvenor.maghribia.extra.FROM_URI";
	private static final String TO_PATH = "com.renvenor.maghribia.extra.TO_PATH";
	private static final String AUTOPLAY = "com.renvenor.maghribia.extra.AUTOPLAY";
	private static final String ERROR_MESSAGE = "com.renvenor.maghribia.extra.ERROR_MESSAGE";
	private static final String UNACCEPTABLE_MIME_TYPES = "com.renvenor.maghribia.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String ACCEPT_HEADER = "com.renvenor.maghribia.extra.ACCEPT_HEADER";

	/** FROM_URI of the running download, and whether it has been cancelled. */
	private volatile String current;
	/**
	 * Volatile since the main thread writes these in onStartCommand while the worker's read loop
	 * checks them.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as it arrives. In onHandleIntent it would wait in the
		// queue behind the download it is meant to cancel.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			String fromURI = intent.getStringExtra(FROM_URI);
			// Only the running download can be cancelled; a cancel for a URI still queued is
			// ignored, and that request runs later.
			if (fromURI != null && fromURI.equals(current))
				cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Downloads come with no action, so any intent that has one is dropped here.
		if (intent == null || intent.getAction() != null) return; // a cancel, handled already
		final String fromURI = intent.getStringExtra(FROM_URI);
		final String toPath = intent.getStringExtra(TO_PATH);
		final String accept = intent.getStringExtra(ACCEPT_HEADER);
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
		// Reset so a cancel of the previous download does not stop this one.
		cancelled = false;
		current = fromURI;
		File file = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromURI).openConnection();
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Only 200 is accepted; a 404, say, is reported as "HTTP 404" and no file is opened.
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(fromURI, "HTTP " + code);
				return;
			}
			String type = connection.getContentType();
			// Parameters and case are dropped first: "Audio/MPEG; charset=x" is looked up as
			// "audio/mpeg", so list entries must be lower case.
			if (type != null && unacceptable != null &&
					unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				broadcastError(fromURI, "Unacceptable content type " + type);
				return;
			}
			broadcast(new Intent(DOWNLOADING_BROADCAST).putExtra(FROM_URI, fromURI).putExtra(TO_PATH, toPath));
			InputStream in = connection.getInputStream();
			// Truncates any existing file; a missing parent folder throws FileNotFoundException,
			// handled as an IOException below.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// The flag is checked before each read of up to 8192 bytes, so a cancel takes
				// effect once the next read returns.
				while (!cancelled && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				// The partial file is removed, and CANCELLED carries no TO_PATH.
				file.delete();
				broadcast(new Intent(CANCELLED_BROADCAST).putExtra(FROM_URI, fromURI));
			} else {
				// AUTOPLAY is passed through from the request, false when absent.
				broadcast(new Intent(DOWNLOADED_BROADCAST).putExtra(FROM_URI, fromURI).putExtra(TO_PATH, toPath)
						.putExtra(AUTOPLAY, intent.getBooleanExtra(AUTOPLAY, false)));
			}
		} catch (IOException e) {
			// Also removes a partly written file; the message is the exception's toString.
			file.delete();
			broadcastError(fromURI, e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
			// Cleared so a cancel arriving after this download ended matches nothing.
			current = null;
		}
	}

	private void broadcastError(String fromURI, String message) {
		broadcast(new Intent(ERROR_BROADCAST).putExtra(FROM_URI, fromURI).putExtra(ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(BROADCAST_CATEGORY);
		sendBroadcast(intent);
	}
}
