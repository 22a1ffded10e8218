package com.renvenor.maghribia;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ordered tracks of one screen. Indexes are display positions; in SHUFFLE mode next and
 * previous step through a random play order over those indexes. The id is the screen's playlist
 * folder, so getFolder gives the same string.
 */
public class Playlist {
	final String id;
	String name;
	String description;
	String category;
	String author;
	String image;
	String language;
	String attributes;
	String metadata;
	String options;
	long timestamp;
	String owner;
	PlaylistAdvanceMode advanceMode = PlaylistAdvanceMode.AUTOMATIC;
	private final List<AudioItem> tracks;
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaybackState playbackState = PlaybackState.Stopped;

	Playlist(String id, List<AudioItem> tracks) {
		this.id = id;
		this.tracks = tracks;
		for (int i = 0; i < tracks.size(); i++) {
			order.add(i);
		}
	}

	/**
	 * True when an entry of the arrays is a remote list that must be fetched to build the playlist.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			if (TrackType.fromString(types[i]) == TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public String getId() {
		return id;
	}

	public String getFolder() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public String getAuthor() {
		return author;
	}

	public String getImage() {
		return image;
	}

	public String getLanguage() {
		return language;
	}

	public String getAttributes() {
		return attributes;
	}

	public String getMetadata() {
		return metadata;
	}

	public String getOptions() {
		return options;
	}

	/**
	 * Build or expansion time (ms since the epoch); a saved playlist keeps it, so its age counts
	 * from the fetch of its tracks and not from its last save.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public String getOwner() {
		return owner;
	}

	public PlaylistAdvanceMode getAdvanceMode() {
		return advanceMode;
	}

	public List<AudioItem> getTracks() {
		return tracks;
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public int indexOf(AudioItem item) {
		return tracks.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (TextUtils.equals(tracks.get(i).getUri(), uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	/**
	 * Switching to SHUFFLE also draws a play order, so a list given the mode afterwards shuffles.
	 */
	public void setPlaylistMode(PlaylistMode mode) {
		boolean draw = mode == PlaylistMode.SHUFFLE && playlistMode != PlaylistMode.SHUFFLE;
		playlistMode = mode;
		if (draw) {
			shuffle();
		}
	}

	public void shuffle() {
		Collections.shuffle(order);
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public void setPlaybackState(PlaybackState state) {
		playbackState = state;
	}

	private int positionOf(int index) {
		return playlistMode == PlaylistMode.SHUFFLE ? order.indexOf(index) : index;
	}

	private int indexAt(int position) {
		return playlistMode == PlaylistMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * Moves to the next track in play order. A completed track (AUTOMATIC) stays current under
	 * ONE_TRACK; past the end ALL_TRACKS wraps to the start, otherwise nothing is current (-1).
	 */
	public void next(PlaylistAdvanceMode how) {
		if (how == PlaylistAdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= tracks.size()) {
			position = (repeatMode == RepeatMode.ALL_TRACKS && tracks.size() > 0) ? 0 : -1;
		}
		currentIndex = position < 0 ? -1 : indexAt(position);
	}

	/**
	 * Moves one back in play order; before the start ALL_TRACKS wraps to the last track, otherwise
	 * the first one stays current.
	 */
	public void previous() {
		if (tracks.isEmpty()) {
			return;
		}
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
		}
		currentIndex = indexAt(position);
	}

	/**
	 * The other playlist is this screen's list (same id).
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && order.equals(other.order);
	}

	/**
	 * Takes the other playlist's play order if it holds the same tracks; false if refused.
	 */
	public boolean copyShuffleOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (!TextUtils.equals(getUri(i), other.getUri(i))) {
				return false;
			}
		}
		List<Integer> copy = new ArrayList<Integer>(other.order);
		order.clear();
		order.addAll(copy);
		return true;
	}
}
