/*
 * Tests how Playlist moves its current index under each repeat mode and under shuffle, and how a
 * shuffle order is copied to another list. Lists are built from numbered asset tracks, so each
 * index can be checked directly against its URI.
 */
package com.renvenor.maghribia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a playlist moves its current track, as the player and the screens' Prev/Next ask it to.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist list(int size) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < size; i++) {
			items.add(new AudioItem("t" + i, "T" + i, null, TrackType.ASSET));
		}
		return new PlaylistBuilder("Audio66732/list", null).addTracks(items).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = list(3);
		playlist.setCurrentIndex(2);
		// With repeat off, an automatic advance from the last of three tracks gives -1, the
		// stopped state.
		playlist.next(PlaylistAdvanceMode.AUTOMATIC);
		assertEquals(-1, playlist.getCurrentIndex());
		// previous from -1 goes to 0, and from 0 it stays at 0.
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK repeats only on an automatic advance; a manual next still moves on.
		playlist.next(PlaylistAdvanceMode.AUTOMATIC);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.next(PlaylistAdvanceMode.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(0);
		// ALL_TRACKS wraps both ways: back from 0 to 2, and forward from 2 to 0.
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.next(PlaylistAdvanceMode.AUTOMATIC);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceAndTheOrderCanBeShared() {
		Playlist playlist = list(20);
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		List<Integer> visited = new ArrayList<Integer>();
		for (playlist.next(PlaylistAdvanceMode.MANUAL); playlist.getCurrentIndex() != -1; playlist.next(PlaylistAdvanceMode.MANUAL)) {
			visited.add(playlist.getCurrentIndex());
		}
		assertEquals(20, new HashSet<Integer>(visited).size());
		assertEquals(20, visited.size());
		// The visit order must differ from ascending index order, so the walk is shuffled and not
		// sequential.
		assertFalse(visited.equals(new ArrayList<Integer>(new TreeSet<Integer>(visited))));
		// Shuffle changes only the play order; row 5 still holds t5.
		assertEquals("t5", playlist.getItem(5).getUri());

		Playlist other = list(20);
		assertFalse(other.hasSameOrder(playlist));
		assertTrue(other.copyShuffleOrder(playlist));
		assertTrue(other.hasSameOrder(playlist));
		// Copying is refused between lists of different sizes, here 19 and 20.
		assertFalse(list(19).copyShuffleOrder(playlist));
	}
}
