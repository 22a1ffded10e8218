/*
 * Setters only store values; the tracks come either ready-made through addTracks(List) or from
 * resource arrays. Those arrays are walked one entry at a time until an expansion fails or a
 * cancel arrives. build then copies every stored field into a new Playlist. A state field records
 * progress: addTracks moves it to RUNNING and build to DONE or FAILED. moveTo and cancel change it
 * under the same lock, and once it is CANCELLED it never changes again. cancel also disconnects
 * the request in flight, so a long fetch need not run to its end.
 */
package com.renvenor.maghribia;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a Playlist from a screen's four track arrays (files, titles, descriptions, types). A
 * "playlist" entry is expanded: its remote .m3u or .pls list is fetched over HTTP and its tracks
 * take the entry's place. That runs on the calling thread (a manager's worker), can be cancelled
 * from another thread, and any network or parse error makes build() return null.
 */
public class PlaylistBuilder {
	private String id;
	private String name;
	private String description;
	private String category;
	private String author;
	private String image;
	private String language;
	private String attributes;
	private String metadata;
	private String options;
	/**
	 * Defaults to the builder's creation time; PlaylistFile.fromJson overrides it with the stored
	 * time so a reloaded list keeps its age.
	 */
	private long timestamp = System.currentTimeMillis();
	private String owner;
	private PlaylistAdvanceMode advanceMode = PlaylistAdvanceMode.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Handed to the Playlist itself rather than copied, so tracks added after build also show up
	 * in that playlist.
	 */
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	/**
	 * Set by expand on any error; it stops the loop over the remaining entries and makes build
	 * return null.
	 */
	private boolean failed;
	/**
	 * Volatile because cancel runs on another thread; every write goes through the synchronized
	 * moveTo or cancel, so CANCELLED is never overwritten.
	 */
	private volatile CancelState state = CancelState.PENDING;
	/**
	 * The connection of the expansion in progress, published so cancel can disconnect it from
	 * another thread; null between expansions.
	 */
	private volatile HttpURLConnection connection;

	/**
	 * The screens' builder: the id comes through setId, the tracks through addTracks(Context, ...).
	 */
	public PlaylistBuilder(Context context) {
	}

	/**
	 * Used when a saved list is rebuilt from its file, which supplies the id and name.
	 */
	public PlaylistBuilder(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public PlaylistBuilder setId(String id) {
		this.id = id;
		return this;
	}

	public PlaylistBuilder setAdvanceMode(PlaylistAdvanceMode mode) {
		advanceMode = mode;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		return this;
	}

	public PlaylistBuilder setOwner(String className) {
		owner = className;
		return this;
	}

	public PlaylistBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistBuilder setCategory(String category) {
		this.category = category;
		return this;
	}

	public PlaylistBuilder setAuthor(String author) {
		this.author = author;
		return this;
	}

	public PlaylistBuilder setImage(String image) {
		this.image = image;
		return this;
	}

	public PlaylistBuilder setLanguage(String language) {
		this.language = language;
		return this;
	}

	public PlaylistBuilder setAttributes(String attributes) {
		this.attributes = attributes;
		return this;
	}

	public PlaylistBuilder setMetadata(String metadata) {
		this.metadata = metadata;
		return this;
	}

	public PlaylistBuilder setOptions(String options) {
		this.options = options;
		return this;
	}

	public PlaylistBuilder setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public PlaylistBuilder addTracks(List<AudioItem> items) {
		tracks.addAll(items);
		return this;
	}

	/**
	 * The four arrays are parallel: every index of files must exist in the other three, or the
	 * loop throws ArrayIndexOutOfBoundsException.
	 */
	public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Resources res = context.getResources();
		return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
				res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
	}

	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		moveTo(CancelState.RUNNING);
		// Both conditions are checked before each entry, so a failure or cancel stops at the next
		// entry; tracks already added stay, but build then returns null.
		for (int i = 0; i < files.length && !failed && !isCancelled(); i++) {
			TrackType type = TrackType.fromString(types[i]);
			if (type == TrackType.PLAYLIST) {
				expand(files[i], titles[i], descriptions[i]);
			} else {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
			}
		}
		return this;
	}

	/**
	 * Null when an expansion failed or the build was cancelled.
	 */
	public Playlist build() {
		// A builder never given array tracks, such as the one fromJson uses, goes straight from
		// PENDING to DONE; a cancelled one stays CANCELLED.
		moveTo(failed ? CancelState.FAILED : CancelState.DONE);
		if (state != CancelState.DONE) {
			return null;
		}
		Playlist playlist = new Playlist(id, tracks);
		playlist.name = name;
		playlist.description = description;
		playlist.category = category;
		playlist.author = author;
		playlist.image = image;
		playlist.language = language;
		playlist.attributes = attributes;
		playlist.metadata = metadata;
		playlist.options = options;
		playlist.timestamp = timestamp;
		playlist.owner = owner;
		playlist.advanceMode = advanceMode;
		// Repeat mode is set before playlist mode, and playlist mode comes last so that SHUFFLE
		// draws its order over the full track list.
		playlist.setRepeatMode(repeatMode);
		playlist.setPlaylistMode(playlistMode);
		return playlist;
	}

	public void cancel() {
		// Holds the same lock as moveTo, so a moveTo running at the same time cannot bring the
		// state back out of CANCELLED.
		synchronized (this) {
			state = CancelState.CANCELLED;
		}
		// The volatile field is read once, because expand's finally block may clear it between the
		// null check and the disconnect call.
		HttpURLConnection running = connection;
		if (running != null) {
			running.disconnect();
		}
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
	 * Puts the tracks of the remote list in place of the entry. A list entry with a negative length
	 * is a live stream, any other a remote file; a list without tracks is malformed.
	 */
	private void expand(String url, String title, String description) {
		try {
			URL base = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) base.openConnection();
			// Published before the request starts, so a cancel can already break off the wait for
			// the response code.
			connection = conn;
			try {
				// Any status other than 200 fails the whole build, not only this entry.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				// The format is picked from the URL path alone, ignoring case and the query:
				// ".../list.PLS?x=1" is read as PLS, and anything else, including a path without a
				// suffix, is read as M3U.
				List<AudioItem> items = base.getPath().toLowerCase(Locale.US).endsWith(".pls")
						? readPls(reader, base, title, description) : readM3u(reader, base, title, description);
				// An empty list counts as a failure, so an entry never silently disappears from
				// the playlist.
				if (items.isEmpty()) {
					throw new IOException("No tracks in " + url);
				}
				tracks.addAll(items);
			} finally {
				// Cleared before the disconnect, so a later cancel does not touch a connection
				// that is already closed.
				connection = null;
				conn.disconnect();
			}
		} catch (IOException | IllegalArgumentException e) {
			// A malformed URL is an IOException, and a non-numeric PLS key such as "Filex" throws
			// NumberFormatException, an IllegalArgumentException, so both end up here.
			failed = true;
		}
	}

	/**
	 * An entry that is no URI (an HTML page read as a list, say) makes the list malformed.
	 */
	private static AudioItem item(URL base, String location, String title, String description, String length) throws IOException {
		// "-1,Radio" starts with "-" and becomes STREAM; "215,Song" or a missing length becomes
		// FILE.
		TrackType type = length != null && length.trim().startsWith("-") ? TrackType.STREAM : TrackType.FILE;
		try {
			return new AudioItem(new URL(base, location.trim()).toURI().toString(), title, description, type);
		} catch (URISyntaxException e) {
			throw new IOException("Bad entry " + location, e);
		}
	}

	private static List<AudioItem> readM3u(BufferedReader reader, URL base, String title, String description) throws IOException {
		List<AudioItem> items = new ArrayList<AudioItem>();
		// Holds the text after "#EXTINF:" until the next entry line uses it, so it never carries
		// over to a second entry.
		String info = null;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("#EXTINF:")) {
				info = line.substring("#EXTINF:".length());
			} else if (line.length() > 0 && !line.startsWith("#")) {
				// "#EXTINF:123,Artist - Song" names the entry "Artist - Song" and hands on the
				// whole "123,..." text as its length; an entry without EXTINF keeps the title of
				// the playlist entry.
				int comma = info != null ? info.indexOf(',') : -1;
				String name = comma >= 0 ? info.substring(comma + 1).trim() : title;
				items.add(item(base, line, name, description, info));
				info = null;
			}
		}
		return items;
	}

	private static List<AudioItem> readPls(BufferedReader reader, URL base, String title, String description) throws IOException {
		String line = reader.readLine();
		// Leading blank lines are skipped; the first other line must be "[playlist]", in any case.
		while (line != null && line.trim().length() == 0) {
			line = reader.readLine();
		}
		if (line == null || !"[playlist]".equalsIgnoreCase(line.trim())) {
			throw new IOException("Not a .pls list: " + base);
		}
		// TreeMaps keep entries in numeric order, so File10 comes after File2, not after File1.
		Map<Integer, String> files = new TreeMap<Integer, String>();
		Map<Integer, String> titles = new TreeMap<Integer, String>();
		Map<Integer, String> lengths = new TreeMap<Integer, String>();
		while ((line = reader.readLine()) != null) {
			int equals = line.indexOf('=');
			// A line without "=" or starting with "=" gets an empty key and is ignored, as are
			// keys like "numberofentries" or "version".
			String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase(Locale.US) : "";
			String value = line.substring(equals + 1).trim();
			if (key.startsWith("file")) {
				files.put(Integer.valueOf(key.substring(4)), value);
			} else if (key.startsWith("title")) {
				titles.put(Integer.valueOf(key.substring(5)), value);
			} else if (key.startsWith("length")) {
				lengths.put(Integer.valueOf(key.substring(6)), value);
			}
		}
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (Map.Entry<Integer, String> file : files.entrySet()) {
			// Title and length are matched to the file by number; a missing Title falls back to
			// the title of the playlist entry.
			String name = titles.get(file.getKey());
			items.add(item(base, file.getValue(), name != null ? name : title, description, lengths.get(file.getKey())));
		}
		return items;
	}
}
