package com.renvenor.maghribia;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * A track whose tags cannot be read reaches the listener as null instead of ending the app.
 */
@RunWith(RobolectricTestRunner.class)
public class FileInfoTaskTest {
	@Test
	public void unreadableTrackGivesNull() throws Exception {
		String url = RemoteHost.URL + "missing.ogg";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
		// stays non-null unless the listener is called
		final TrackInfo[] got = new TrackInfo[] { new TrackInfo("", "", "") };
		FileInfoTask task = new FileInfoTask(info -> got[0] = info);
		task.execute(url);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(got[0]);
	}
}
