/*
 * Tests AudioCacheService through its intents: download, a failed download, delete, cancel, and
 * saving the cache then loading it into a new service. Each test sends an action intent straight
 * to onStartCommand, starts the helper service whose intent the service recorded, and polls the
 * main looper until the expected broadcast or state shows up. Broadcasts are found in
 * Robolectric's record of sent intents.
 */
package com.renvenor.maghribia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService with its helper services, as their intents reach them. startService only
 * records the intent here, so the test starts each recorded helper the way the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.renvenor.maghribia.extra.";
	private static final String ACTION = "com.renvenor.maghribia.AudioCache.action.";
	private static final String BROADCAST = "com.renvenor.maghribia.AudioCache.broadcast.";

	private Application app;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		RemoteHost.ensureRunning();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private void send(AudioCacheService to, String action, String extra, String value) {
		// Calls onStartCommand directly with flags 0 and start id 1, so the action and its one
		// string extra are the service's only input.
		to.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
	}

	/** Starts the helper service of the next recorded intent, as the system would. */
	private Service runNext() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		try {
			// The recorded intent names its target only by class name, so that class is loaded,
			// built with the intent, created and given one start command.
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the broadcasts of the helpers' threads reach the main thread until done holds. */
	private void await(Callable<Boolean> done) throws Exception {
		// Gives up after 500 rounds of 10 ms, about five seconds in all. Each round first idles
		// the main looper so that broadcasts posted by helper threads are delivered before done is
		// checked.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	private Intent broadcast(String action) {
		// Returns the first match in the order sent, so a test that repeats an action must clear
		// the record first.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ((BROADCAST + action).equals(intent.getAction())) return intent;
		return null;
	}

	private String download(String uri) throws Exception {
		send(service, "DOWNLOAD", "FROM_URI", uri);
		runNext();
		// Waits for either outcome, so the success test and the error test both use this helper
		// and check for themselves which broadcast arrived.
		await(() -> broadcast("DOWNLOADED") != null || broadcast("ERROR") != null);
		return uri;
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCache() throws Exception {
		String uri = download(RemoteHost.URL + "one.ogg");
		assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(service.isCached(uri));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/remote/one.ogg")),
				Files.readAllBytes(Paths.get(service.getPath(uri))));
	}

	@Test
	public void htmlPageOrMissingTrackGivesErrorAndNoFile() throws Exception {
		for (String uri : new String[] {RemoteHost.URL, RemoteHost.URL + "missing.ogg"}) {
			// Without clearing, broadcast would find the previous round's ERROR.
			shadowOf(app).clearBroadcastIntents();
			download(uri);
			Intent error = broadcast("ERROR");
			assertNotNull(uri, error);
			assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
			assertEquals(CacheState.ERROR, service.getStatus(uri));
			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getPath(uri)).exists());
		}
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String uri = download(RemoteHost.URL + "two.ogg");
		File file = new File(service.getPath(uri));
		assertTrue(file.exists());
		send(service, "DELETE", "FROM_URI", uri);
		await(() -> broadcast("DELETED") != null);
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String uri = RemoteHost.URL + "live";
		send(service, "DOWNLOAD", "FROM_URI", uri);
		Service downloader = runNext();
		await(() -> service.getStatus(uri) == CacheState.DOWNLOADING);
		service.cancelDownload(uri);
		// The cancel reaches the downloader through the next recorded start intent. It is
		// delivered here to the instance that is already running, with start id 2.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		await(() -> service.getStatus(uri) == CacheState.CANCELLED);
		// A cancelled download must leave neither a partial file nor a cached entry.
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void savedCacheLoadsBackInANewService() throws Exception {
		String uri = RemoteHost.URL + "three.ogg";
		// first run: no file yet, so an empty cache is loaded
		send(service, "LOAD_CACHE", "FILENAME", "test_cache.dat");
		runNext();
		await(() -> broadcast("LOADED") != null);
		assertFalse(service.isKnown(uri));
		// The entry is set by hand, so the saved file holds a downloaded track without any
		// download taking place.
		service.setPath(uri, "/cached/three.ogg");
		service.setAvailable(uri, true);
		service.setState(uri, CacheState.DOWNLOADED);
		send(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
		runNext();
		await(() -> broadcast("SAVED") != null);

		shadowOf(app).clearBroadcastIntents();
		// A fresh service holds nothing in memory, so the entry it reports can only come from
		// test_cache.dat.
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		send(next, "LOAD_CACHE", "FILENAME", "test_cache.dat");
		runNext();
		await(() -> broadcast("LOADED") != null);
		assertTrue(next.isCached(uri));
		assertEquals("/cached/three.ogg", next.getPath(uri));
		assertEquals(CacheState.DOWNLOADED, next.getStatus(uri));
	}
}
