package com.renvenor.maghribia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is the asset's file name relative to the playlist folder, or
 * the URL of a remote file or stream; it is also the cache key.
 */
public class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	private final String uri;
	private final String title;
	private final String subtitle;
	private final TrackType type;

	public AudioItem(String uri, String title, String subtitle, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.subtitle = subtitle;
		this.type = type;
	}

	/**
	 * The one item that stands for "no item"; it matches no item of a playlist.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The description from the AudioN_track_descriptions array.
	 */
	public String getSubtitle() {
		return subtitle;
	}

	// No source gives album, artist or year for an entry, so these stay empty.
	public String getAlbum() {
		return null;
	}

	public String getArtist() {
		return null;
	}

	public String getYear() {
		return null;
	}

	public TrackType getType() {
		return type;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isCacheable() {
		return type == TrackType.FILE;
	}

	/**
	 * True when the uri means something to others (a remote file or stream URL).
	 */
	public boolean hasLink() {
		return !isAsset();
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && b != null && TextUtils.equals(a.uri, b.uri));
	}

	public boolean isSameAs(AudioItem other) {
		return isSame(this, other);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(subtitle);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
