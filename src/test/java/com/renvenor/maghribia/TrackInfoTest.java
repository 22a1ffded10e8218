package com.renvenor.maghribia;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info dialog of each screen that holds such a track: a remote file's tags and then,
 * once it cannot be read, its title alone; a cancel while the details are fetched. The host's
 * metadata reader answers with each file's own tags. (ScreenTest shows an asset's tags.)
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String[] SCREENS = { "Audio66729", "Audio66730", "Audio66731", "Audio66732", "Audio66734", "Audio66735" };

	@Test
	public void remoteFileShowsItsTagsAndOnceUnreadableItsTitleAlone() throws Exception {
		for (String screen : new String[] { "Audio66729", "Audio66730", "Audio66731", "Audio66734", "Audio66735" }) {
			ShadowMediaMetadataRetriever.reset();
			ScreenUser user = new ScreenUser(screen);
			int row = user.rowOf(TrackType.FILE);
			String url = user.item(row).getUri();
			String title = user.item(row).getTitle();
			tags(url, "Placeholder remote album");
			Dialog info = user.trackInfo(row);
			assertEquals(screen, title, shown(info, R.id.title_text));
			assertEquals(screen, "Placeholder remote album", shown(info, R.id.album_text));
			((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			user.host.run();

			// the host has gone since: the reader fails on the file
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
			info = user.trackInfo(row);
			assertEquals(screen, title, shown(info, R.id.title_text));
			for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text }) {
				assertNull(screen, shown(info, id));
			}
		}
	}

	@Test
	public void cancellingWhileFetchingCancelsTheFetch() throws Exception {
		for (String screen : SCREENS) {
			ScreenUser user = new ScreenUser(screen);
			List<Runnable> fetches = new ArrayList<>();
			ShadowPausedAsyncTask.overrideExecutor(fetches::add);
			Dialog progress = user.trackInfo(0);
			progress.cancel();
			user.host.run();
			for (Runnable fetch : fetches) {
				fetch.run();
			}
			user.host.run();
			assertEquals(screen, 1, fetches.size());
			assertSame(screen + ": no info afterwards", progress, ShadowDialog.getLatestDialog());
		}
	}

	private static void tags(String source, String album) {
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Placeholder artist");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
	}

	/** The text of that line of the dialog, null when the line is not shown. */
	private static String shown(Dialog dialog, int id) {
		TextView text = (TextView) dialog.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}
}
