package com.renvenor.maghribia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player as a screen drives it: play order under shuffle, what a completed track leads to
 * under each repeat mode, and a source the player cannot play.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	@Test
	public void nextAndPreviousFollowTheShuffledPlayOrder() throws Exception {
		ScreenUser user = new ScreenUser("Audio66732");
		user.menu(R.id.shuffle_mode_on);
		Playlist list = user.host.player.getPlaylist();
		List<String> shown = new ArrayList<>();
		for (int row = 0; row < list.size(); row++) {
			shown.add(list.getItem(row).getTitle());
		}
		// the list's own play order, drawn again until it differs from the rows' order
		List<String> order = new ArrayList<>(shown);
		while (order.equals(shown)) {
			list.shuffle();
			order.clear();
			for (list.next(PlaylistAdvanceMode.MANUAL); list.getCurrentIndex() != -1; list.next(PlaylistAdvanceMode.MANUAL)) {
				order.add(list.getCurrentItem().getTitle());
			}
		}

		user.click(R.id.play);
		for (int i = 0; i < order.size(); i++) {
			if (i > 0) {
				user.click(R.id.next);
			}
			user.host.idleFor(ScreenHost.PREPARING);
			assertEquals("next, step " + i, order.get(i), user.text(R.id.track_title));
		}
		for (int i = order.size() - 2; i >= 0; i--) {
			user.click(R.id.prev);
			user.host.idleFor(ScreenHost.PREPARING);
			assertEquals("previous, step " + i, order.get(i), user.text(R.id.track_title));
		}
	}

	@Test
	public void completionFollowsTheRepeatMode() throws Exception {
		ScreenUser user = new ScreenUser("Audio66732");
		user.play(1);
		complete(user, "off: the next track", "Track three");
		user.host.idleFor(ScreenHost.DURATION);
		assertTrue("off: stops after the last track", user.host.player.isStopped());
		user.menu(R.id.repeat_mode_single);
		user.play(1);
		complete(user, "one track: the same again", "Track two");
		user.menu(R.id.repeat_mode_all);
		user.play(2);
		complete(user, "all tracks: the first after the last", "Track one");
	}

	/** Lets the playing track end and the track that follows get prepared. */
	private static void complete(ScreenUser user, String what, String title) throws Exception {
		user.host.idleFor(ScreenHost.DURATION);
		user.host.idleFor(ScreenHost.PREPARING);
		assertEquals(what, title, user.text(R.id.track_title));
		assertTrue(what, user.host.player.isPlaying());
		assertTrue(what + ", from its start", user.host.player.getPosition() < ScreenHost.PREPARING);
	}

	@Test
	public void anUnplayableSourceLeavesItsErrorOnTheScreen() throws Exception {
		ScreenUser user = new ScreenUser("Audio66730");
		int file = user.rowOf(TrackType.FILE);
		int stream = user.rowOf(TrackType.STREAM);
		// the remote file is refused at once; the live stream breaks off a second after it starts
		ShadowMediaPlayer.addException(DataSource.toDataSource(user.item(file).getUri()), new IOException());
		ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(ScreenHost.DURATION, ScreenHost.PREPARING);
		breaking.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(user.item(stream).getUri()), breaking);
		for (int row : new int[] { file, stream }) {
			user.play(row);
			user.host.idleFor(1000);
			assertEquals(user.activity.getString(R.string.unable_to_play_track), user.text(R.id.track_title));
			assertTrue(user.host.player.isStopped());
			assertEquals(View.VISIBLE, user.activity.findViewById(R.id.play).getVisibility());
		}
	}
}
