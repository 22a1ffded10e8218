/*
 * load reads the file and turns its JSON back into a Playlist through PlaylistBuilder; write turns
 * the held playlist into JSON and stores it. Both go PENDING, then RUNNING, then DONE or FAILED,
 * and moveTo never leaves CANCELLED. Only the id, the text fields, the timestamp and the tracks
 * are stored, so a loaded list gets the builder's default owner and modes. readPlaylist returns
 * whatever playlist is held: the one given to the constructor or the last one loaded, or null if
 * there is neither.
 */
package com.renvenor.maghribia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads and saves a playlist as JSON in the app's private files. After a load, timestamp is the
 * time the playlist's tracks were built or expanded, as stored in the file, so a list saved again
 * on every stop still ages. Failures are thrown as IOException (FileNotFoundException when the file
 * is absent). A manager may set state to CANCELLED from another thread.
 */
public class PlaylistFile {
	public volatile CancelState state = CancelState.PENDING;
	/**
	 * Zero until a load completes.
	 */
	public long timestamp;
	private Playlist playlist;

	public PlaylistFile() {
	}

	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	public void load(Context context, String filename) throws IOException {
		moveTo(CancelState.RUNNING);
		boolean done = false;
		try {
			String text = readText(context.openFileInput(filename));
			// After a cancel the parse is skipped and the held playlist stays as it was; done
			// still becomes true, but moveTo keeps the state at CANCELLED.
			if (!isCancelled()) {
				playlist = fromJson(new JSONObject(text));
				timestamp = playlist.getTimestamp();
			}
			done = true;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Bad playlist file " + filename, e);
		} finally {
			// Set in finally, so any exception, the wrapped ones included, leaves the state
			// FAILED.
			moveTo(done ? CancelState.DONE : CancelState.FAILED);
		}
	}

	public Playlist readPlaylist(Context context) {
		return playlist;
	}

	public void write(Context context, String filename) throws IOException {
		moveTo(CancelState.RUNNING);
		boolean done = false;
		try {
			// Requires a playlist: one given to the constructor or loaded earlier.
			byte[] data = toJson(playlist).toString().getBytes("UTF-8");
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				// Closed in finally so the file is released even when the write fails.
				out.close();
			}
			done = true;
		} catch (JSONException e) {
			throw new IOException("Cannot write " + filename, e);
		} finally {
			moveTo(done ? CancelState.DONE : CancelState.FAILED);
		}
	}

	public boolean hasFailed() {
		return state == CancelState.FAILED;
	}

	public boolean isCancelled() {
		return state == CancelState.CANCELLED;
	}

	public boolean isPending() {
		return state == CancelState.PENDING;
	}

	public boolean isRunning() {
		return state == CancelState.RUNNING;
	}

	private synchronized void moveTo(CancelState next) {
		if (state != CancelState.CANCELLED) {
			state = next;
		}
	}

	/**
	 * The whole stream as UTF-8 text; closes it.
	 */
	static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			// Decoding the whole buffer at once keeps multi-byte characters intact even when they
			// span two reads.
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : playlist.getTracks()) {
			tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
					.put("subtitle", item.getSubtitle()).put("type", item.getType().name()));
		}
		// org.json omits a key whose value is null, and fromJson's optString(key, null) gives null
		// back, so null fields survive a round trip.
		return new JSONObject().put("id", playlist.getId()).put("name", playlist.getName())
				.put("description", playlist.getDescription()).put("category", playlist.getCategory())
				.put("author", playlist.getAuthor()).put("image", playlist.getImage())
				.put("language", playlist.getLanguage()).put("attributes", playlist.getAttributes())
				.put("metadata", playlist.getMetadata()).put("options", playlist.getOptions())
				.put("timestamp", playlist.getTimestamp()).put("tracks", tracks);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			// uri, title and subtitle may be absent, but a missing "type" throws JSONException;
			// likewise a missing "timestamp" fails getLong below.
			items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
					track.optString("subtitle", null), TrackType.valueOf(track.getString("type"))));
		}
		// The builder is never cancelled, so build returns a playlist, and setTimestamp replaces
		// the builder's creation time with the stored one.
		return new PlaylistBuilder(json.optString("id", null), json.optString("name", null))
				.setDescription(json.optString("description", null)).setCategory(json.optString("category", null))
				.setAuthor(json.optString("author", null)).setImage(json.optString("image", null))
				.setLanguage(json.optString("language", null)).setAttributes(json.optString("attributes", null))
				.setMetadata(json.optString("metadata", null)).setOptions(json.optString("options", null))
				.setTimestamp(json.getLong("timestamp")).addTracks(items).build();
	}
}
