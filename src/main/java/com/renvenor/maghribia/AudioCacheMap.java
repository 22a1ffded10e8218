/*
 * Keeps one CacheItem per remote URI: setters create the item on first use, while getters answer
 * defaults for unknown URIs without creating one. State changes go to a single listener, called
 * after the lock is released. The same fields travel in two matching layouts: a stream form that
 * AudioCacheSaver writes and AudioCacheLoader reads back, and a Parcel form for intents. Cache
 * file names come from an MD5 hash of the URI.
 */
package com.renvenor.maghribia;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from remote URI to CacheItem. Every method is synchronized, since the
 * sync tasks use it from their background threads. Setting anything on an unknown URI creates its
 * item. The listener is not parcelled or saved.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keys are the URIs exactly as passed, so two spellings of one URL are two items.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * One listener at a time; setListener replaces it, and null stops the notices.
	 */
	private AudioCacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Get-or-create without its own lock: callers hold the monitor, except read and
	 * createFromParcel, which fill a new map no other thread has yet. A URI repeated in a stream
	 * reuses its item, so the later values win.
	 */
	private CacheItem itemFor(String fromURI) {
		CacheItem item = items.get(fromURI);
		if (item == null) {
			item = new CacheItem();
			items.put(fromURI, item);
		}
		return item;
	}

	@Override
	public synchronized boolean isKnown(String fromURI) {
		return items.containsKey(fromURI);
	}

	@Override
	public synchronized boolean isCached(String fromURI) {
		CacheItem item = items.get(fromURI);
		return item != null && item.available;
	}

	@Override
	public synchronized CacheState getStatus(String fromURI) {
		CacheItem item = items.get(fromURI);
		return item != null ? item.state : CacheState.NONE;
	}

	@Override
	public synchronized void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String fromURI, int progress) {
		itemFor(fromURI).progress = progress;
	}

	@Override
	public void setProgressState(String fromURI, int progress, CacheState state) {
		// Progress is stored first; setState then stores the state and tells the listener in a
		// second hold of the lock.
		synchronized (this) {
			itemFor(fromURI).progress = progress;
		}
		setState(fromURI, state);
	}

	@Override
	public void setState(String fromURI, CacheState state) {
		AudioCacheListener listener;
		synchronized (this) {
			itemFor(fromURI).state = state;
			listener = this.listener;
		}
		// The listener is told outside the lock: it sends a broadcast.
		if (listener != null)
			listener.onStateChanged(fromURI, state);
	}

	@Override
	public synchronized void setPath(String fromURI, String path) {
		// Null becomes "", so getPath never returns null and writeUTF, which throws on null, can
		// save the item.
		itemFor(fromURI).path = path != null ? path : "";
	}

	@Override
	public String createPath(String fromURI) {
		// Only builds the path; nothing is stored until setPath is called with it.
		return getCacheDirectory() + "/" + getName(fromURI);
	}

	@Override
	public synchronized void setAvailable(String fromURI, boolean available) {
		itemFor(fromURI).available = available;
	}

	/** The MD5 of the URI in hex, so each URI has its own file, with the URI's extension. */
	@Override
	public String getName(String fromURI) {
		StringBuilder name = new StringBuilder();
		try {
			// Sixteen digest bytes, each as two lower-case hex digits, give 32 characters; a URI
			// ending in song.mp3 gets those plus ".mp3".
			for (byte b : MessageDigest.getInstance("MD5").digest(fromURI.getBytes("UTF-8")))
				name.append(String.format("%02x", b));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// MD5 and UTF-8 are standard on Android, so this is not expected; it is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(fromURI);
		if (extension != null && extension.length() > 0)
			name.append('.').append(extension);
		return name.toString();
	}

	@Override
	public synchronized String getPath(String fromURI) {
		CacheItem item = items.get(fromURI);
		return item != null ? item.path : "";
	}

	/** The app's external cache folder; "" while there is none (no storage mounted). */
	@Override
	public String getCacheDirectory() {
		File dir = NetworkUtils.context != null ? NetworkUtils.context.getExternalCacheDir() : null;
		// Only the path of the audio subfolder is built; the folder itself is not created here.
		return dir != null ? new File(dir, "audio").getAbsolutePath() : "";
	}

	@Override
	public synchronized CacheItem getItem(String fromURI) {
		CacheItem item = items.get(fromURI);
		return item != null ? item.copy() : CacheItem.empty();
	}

	/** Writes the items for AudioCacheSaver. */
	synchronized void write(DataOutputStream out) throws IOException {
		// Layout: item count, then per item the URI, path, state name, available and progress;
		// read and the Parcel form keep this order. Items come in HashMap order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			// The state is saved by name, so reordering CacheState keeps old files readable, but a
			// renamed constant makes valueOf in read throw IllegalArgumentException.
			out.writeUTF(item.state.name());
			out.writeBoolean(item.available);
			out.writeInt(item.progress);
		}
	}

	/** Reads what write wrote, for AudioCacheLoader. */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		for (int i = in.readInt(); i > 0; i--) {
			CacheItem item = map.itemFor(in.readUTF());
			item.path = in.readUTF();
			item.state = CacheState.valueOf(in.readUTF());
			item.available = in.readBoolean();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeString(item.state.name());
			// The flag goes as 1 or 0; createFromParcel takes any nonzero value as true.
			dest.writeInt(item.available ? 1 : 0);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int i = source.readInt(); i > 0; i--) {
				CacheItem item = map.itemFor(source.readString());
				item.path = source.readString();
				item.state = CacheState.valueOf(source.readString());
				item.available = source.readInt() != 0;
				item.progress = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
