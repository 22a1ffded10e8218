/*
 * Tests the playlist file and the generated per-list playlist managers. Each intent is handed
 * straight to onHandleIntent, or to onStartCommand for CANCEL, on the test thread, so its
 * broadcasts are already recorded when the call returns. The tests cover loading by age, expanding
 * with a save, cancelling, and expanding a remote list entry into its tracks. The playlist is set
 * and read through each manager's static accessors, which take different names in different
 * managers. Tests read the latest broadcast of a name rather than clearing the record between
 * steps.
 */
package com.renvenor.maghribia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist file and the playlist managers, each job run as its intent reaches the manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.renvenor.maghribia.PlaylistManager.extra.";
	/**
	 * One day in milliseconds, 86,400,000, sent as MAX_AGE_MILLISECS. A list expanded an hour ago
	 * loads as FRESH, and one expanded two days ago is reported STALE.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * For n "66729" this gives the action
	 * com.renvenor.maghribia.Audio66729.PlaylistManager.action.LOAD and the file
	 * Audio66729_playlist.json, the same file the damaged-file step overwrites.
	 */
	private static Intent intent(String n, String action) {
		return new Intent("com.renvenor.maghribia.Audio" + n + ".PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", "Audio" + n + "_playlist.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
	}

	/**
	 * Adds the four array resource ids and SAVE_AFTER_EXPANDING. Because of that flag, one
	 * PLAYLIST_SAVED is expected after an EXPAND even though no SAVE was sent.
	 */
	private static Intent expand(String n, int files, int titles, int descriptions, int types) {
		return intent(n, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The last broadcast of a manager with that name, or null. */
	private Intent broadcast(String n, String name) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Scans from the end so that the most recent broadcast wins. This lets one test check
		// PLAYLIST_NOT_LOADED several times without clearing the record.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (("com.renvenor.maghribia.Audio" + n + ".PlaylistManager.broadcast." + name).equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	private int count(String n, String name) {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (("com.renvenor.maghribia.Audio" + n + ".PlaylistManager.broadcast." + name).equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The timestamp is the only thing that varies. Index 1 is the remote file whose URI the load
	 * step checks.
	 */
	private static Playlist expandedAt(long time) {
		return new PlaylistBuilder("Audio66729/playlist_472152_503402_66729", null).setTimestamp(time)
				.addTracks(Arrays.asList(new AudioItem("track_one.ogg", "Track one", "First", TrackType.ASSET),
						new AudioItem("http://127.0.0.1:8765/one.ogg", "Remote one", "Remote", TrackType.FILE)))
				.build();
	}

	@Test
	public void playlistFileRoundTrip() throws Exception {
		// Every field gets a distinct value, so a field written or read under the wrong key would
		// fail the comparison below.
		Playlist saved = new PlaylistBuilder("Audio66734/playlist_472152_503402_66734", "Name").setDescription("Desc")
				.setCategory("Cat").setAuthor("Auth").setImage("img.png").setLanguage("ar").setAttributes("attr")
				.setMetadata("meta").setOptions("opt").setTimestamp(1234567L)
				.addTracks(Arrays.asList(new AudioItem("track_one.ogg", "Track one", "First", TrackType.ASSET),
						new AudioItem("http://127.0.0.1:8765/three.ogg", "Three", "Remote", TrackType.FILE),
						new AudioItem("http://127.0.0.1:8765/live", "Live", null, TrackType.STREAM)))
				.build();
		// Written and then read back through a new PlaylistFile, so nothing is carried over in
		// memory.
		new PlaylistFile(saved).write(app, "round.json");
		PlaylistFile file = new PlaylistFile();
		file.load(app, "round.json");
		Playlist back = file.readPlaylist(app);

		assertEquals(1234567L, file.timestamp);
		assertEquals(Arrays.asList("Audio66734/playlist_472152_503402_66734", "Name", "Desc", "Cat", "Auth", "img.png",
				"ar", "attr", "meta", "opt"), Arrays.asList(back.getId(), back.getName(), back.getDescription(),
				back.getCategory(), back.getAuthor(), back.getImage(), back.getLanguage(), back.getAttributes(),
				back.getMetadata(), back.getOptions()));
		// The three tracks cover the ASSET, FILE and STREAM types and a null subtitle, and they
		// are compared field by field in order.
		assertEquals(3, back.size());
		for (int i = 0; i < 3; i++) {
			AudioItem a = saved.getItem(i), b = back.getItem(i);
			assertEquals(Arrays.asList(a.getUri(), a.getTitle(), a.getSubtitle(), a.getType()),
					Arrays.asList(b.getUri(), b.getTitle(), b.getSubtitle(), b.getType()));
		}
	}

	@Test
	public void loadGivesTheSavedPlaylistWhileFreshAndReportsWhyNot() throws Exception {
		Audio66729_PlaylistManager manager = Robolectric.buildIntentService(Audio66729_PlaylistManager.class).create().get();
		manager.onHandleIntent(intent("66729", "LOAD"));
		// Before any SAVE there is no file, so LOAD reports NOT_FOUND.
		assertEquals("NOT_FOUND", broadcast("66729", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// Expanded an hour ago and saved: it loads back.
		Audio66729_PlaylistManager.setPlaylist(expandedAt(System.currentTimeMillis() - DAY / 24));
		manager.onHandleIntent(intent("66729", "SAVE"));
		// The in-memory playlist is cleared, so the URI checked below can only come from the saved
		// file.
		Audio66729_PlaylistManager.setPlaylist(null);
		manager.onHandleIntent(intent("66729", "LOAD"));
		assertEquals(PlaylistStatus.FRESH, Audio66729_PlaylistManager.readStatus(manager));
		assertNotNull(broadcast("66729", "PLAYLIST_LOADED"));
		assertEquals("http://127.0.0.1:8765/one.ogg", Audio66729_PlaylistManager.getPlaylist().getUri(1));

		// Expanded two days ago and saved again just now, as on every stop: it is stale all the same.
		Audio66729_PlaylistManager.setPlaylist(expandedAt(System.currentTimeMillis() - 2 * DAY));
		manager.onHandleIntent(intent("66729", "SAVE"));
		manager.onHandleIntent(intent("66729", "LOAD"));
		assertEquals("STALE", broadcast("66729", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// A damaged file is a load error, and the status does not stay LOADING.
		OutputStream out = app.openFileOutput("Audio66729_playlist.json", 0);
		// An opened array that is never closed, so the file cannot be parsed.
		out.write("{\"tracks\": [".getBytes("UTF-8"));
		out.close();
		manager.onHandleIntent(intent("66729", "LOAD"));
		assertEquals("ERROR_LOADING", broadcast("66729", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// The status is read back after the failed load and must be ERROR_LOADING rather than
		// LOADING.
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio66729_PlaylistManager.readStatus(manager));
	}

	/** LOAD, EXPAND (with save), SAVE, LOAD, then CANCEL and a LOAD the cancel turns away. */
	private void answersItsIntents(String n, Service manager, Consumer<Intent> handle, Consumer<Playlist> setPlaylist) {
		handle.accept(intent(n, "LOAD"));
		assertEquals("NOT_FOUND", broadcast(n, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// Only the id is set; the EXPAND below fills the tracks and must echo this id in
		// PLAYLIST_ID.
		setPlaylist.accept(new PlaylistBuilder(app).setId("Audio" + n + "/list").build());
		// 66730's arrays are used for every manager, since the EXPAND intent carries the resource
		// ids itself.
		handle.accept(expand(n, R.array.Audio66730_track_files, R.array.Audio66730_track_titles,
				R.array.Audio66730_track_descriptions, R.array.Audio66730_track_types));
		assertEquals("Audio" + n + "/list", broadcast(n, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(1, count(n, "PLAYLIST_SAVED"));
		handle.accept(intent(n, "SAVE"));
		// The explicit SAVE brings the count to 2, one more than the save done during EXPAND.
		assertEquals(2, count(n, "PLAYLIST_SAVED"));
		handle.accept(intent(n, "LOAD"));
		assertNotNull(broadcast(n, "PLAYLIST_LOADED"));
		// CANCEL goes to onStartCommand, not onHandleIntent. After it, the next LOAD is answered
		// with ERROR and CANCELLED_LOADING instead of a load.
		manager.onStartCommand(intent(n, "CANCEL"), 0, 1);
		handle.accept(intent(n, "LOAD"));
		assertEquals("CANCELLED_LOADING", broadcast(n, "ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void managersWithoutAScreenAnswerTheirIntents() {
		Audio63964_PlaylistManager m63964 = Robolectric.buildIntentService(Audio63964_PlaylistManager.class).create().get();
		// Method references let one helper drive managers whose playlist setters have different
		// names.
		answersItsIntents("63964", m63964, m63964::onHandleIntent, Audio63964_PlaylistManager::setCurrentPlaylist);
		Audio63976_PlaylistManager m63976 = Robolectric.buildIntentService(Audio63976_PlaylistManager.class).create().get();
		answersItsIntents("63976", m63976, m63976::onHandleIntent, Audio63976_PlaylistManager::setCurrentPlaylist);
		Audio63981_PlaylistManager m63981 = Robolectric.buildIntentService(Audio63981_PlaylistManager.class).create().get();
		answersItsIntents("63981", m63981, m63981::onHandleIntent, Audio63981_PlaylistManager::setPlaylist);
	}

	/** An EXPAND without its resource ids, then CANCEL and an EXPAND the cancel turns away: one error each. */
	private void reportsAFailedExpandOnce(String n, Service manager, Consumer<Intent> handle, Consumer<Playlist> setPlaylist) {
		setPlaylist.accept(new PlaylistBuilder(app).setId("Audio" + n + "/list").build());
		// This EXPAND carries no resource ids, and the manager is expected to answer with
		// ERROR_EXPANDING.
		handle.accept(intent(n, "EXPAND"));
		assertEquals("ERROR_EXPANDING", broadcast(n, "ERROR").getStringExtra(EXTRA + "STATUS"));
		manager.onStartCommand(intent(n, "CANCEL"), 0, 1);
		// A complete EXPAND sent after the CANCEL is still turned away.
		handle.accept(expand(n, R.array.Audio66730_track_files, R.array.Audio66730_track_titles,
				R.array.Audio66730_track_descriptions, R.array.Audio66730_track_types));
		// Exactly two ERROR broadcasts, one for each refused EXPAND, so neither failure is
		// reported twice.
		assertEquals(2, count(n, "ERROR"));
		assertEquals("CANCELLED_EXPANDING", broadcast(n, "ERROR").getStringExtra(EXTRA + "STATUS"));
		// The cancelled status must also be stored under STATUS in the manager's shared
		// preferences, named after the manager.
		assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences("com.renvenor.maghribia.Audio" + n + ".PlaylistManager", 0)
				.getString("STATUS", null));
	}

	@Test
	public void managersReportAFailedOrCancelledExpandOnce() {
		Audio63981_PlaylistManager m63981 = Robolectric.buildIntentService(Audio63981_PlaylistManager.class).create().get();
		reportsAFailedExpandOnce("63981", m63981, m63981::onHandleIntent, Audio63981_PlaylistManager::setPlaylist);
		Audio66730_PlaylistManager m66730 = Robolectric.buildIntentService(Audio66730_PlaylistManager.class).create().get();
		reportsAFailedExpandOnce("66730", m66730, m66730::onHandleIntent, Audio66730_PlaylistManager::setCurrentPlaylist);
		Audio66731_PlaylistManager m66731 = Robolectric.buildIntentService(Audio66731_PlaylistManager.class).create().get();
		reportsAFailedExpandOnce("66731", m66731, m66731::onHandleIntent, Audio66731_PlaylistManager::setCurrentPlaylist);
		Audio66732_PlaylistManager m66732 = Robolectric.buildIntentService(Audio66732_PlaylistManager.class).create().get();
		reportsAFailedExpandOnce("66732", m66732, m66732::onHandleIntent, Audio66732_PlaylistManager::setCurrentPlaylist);
		Audio66734_PlaylistManager m66734 = Robolectric.buildIntentService(Audio66734_PlaylistManager.class).create().get();
		reportsAFailedExpandOnce("66734", m66734, m66734::onHandleIntent, Audio66734_PlaylistManager::setCurrentPlaylist);
	}

	/** 66729's manager, its remote list entry pointed at another URL. */
	public static class RelistedManager extends Audio66729_PlaylistManager {
		/**
		 * Static because Robolectric builds the manager from its class alone. expandWith sets it
		 * before building.
		 */
		static String list;

		@Override
		public Resources getResources() {
			final Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					String[] array = res.getStringArray(id);
					if (id == R.array.Audio66729_track_files) {
						// Index 2 is the remote list entry; the expected URIs in
						// expandPutsTheRemoteListsTracksInPlaceOfTheEntry show the two asset
						// tracks before it.
						array[2] = list;
					}
					return array;
				}
			};
		}
	}

	/**
	 * Returns the expanded playlist only if PLAYLIST_EXPANDED was sent, and null otherwise, which
	 * the failure test relies on. Broadcasts are cleared first so a broadcast from an earlier call
	 * is not taken for this one.
	 */
	private Playlist expandWith(String list) {
		shadowOf(app).clearBroadcastIntents();
		RelistedManager.list = list;
		RelistedManager manager = Robolectric.buildIntentService(RelistedManager.class).create().get();
		Audio66729_PlaylistManager.setPlaylist(new PlaylistBuilder(app).setId("Audio66729/playlist_472152_503402_66729").build());
		manager.onHandleIntent(expand("66729", R.array.Audio66729_track_files, R.array.Audio66729_track_titles,
				R.array.Audio66729_track_descriptions, R.array.Audio66729_track_types));
		return broadcast("66729", "PLAYLIST_EXPANDED") != null ? Audio66729_PlaylistManager.getPlaylist() : null;
	}

	@Test
	public void expandPutsTheRemoteListsTracksInPlaceOfTheEntry() throws Exception {
		RemoteHost.ensureRunning();
		Playlist m3u = expandWith(RemoteHost.URL + "audio66729.m3u");
		// The entry is replaced where it stood: the two assets are followed by the list's one.ogg,
		// two.ogg and live, five URIs in all.
		assertEquals(Arrays.asList("track_one.ogg", "track_two.ogg", RemoteHost.URL + "one.ogg", RemoteHost.URL + "two.ogg",
				RemoteHost.URL + "live"), m3u.getTracks().stream().map(AudioItem::getUri).collect(Collectors.toList()));
		assertEquals("Remote track two", m3u.getItem(3).getTitle());
		// The title and the FILE type come from the remote list, not from the manager's arrays.
		assertEquals(TrackType.FILE, m3u.getItem(3).getType());

		Playlist pls = expandWith(RemoteHost.URL + "audio66735.pls");
		// With the .pls list, three.ogg lands at index 4, so the .pls list gives three tracks as
		// well.
		assertEquals(RemoteHost.URL + "three.ogg", pls.getUri(4));
		assertEquals("Remote track three", pls.getItem(4).getTitle());
	}

	@Test
	public void aMissingOrMalformedRemoteListGivesErrorExpanding() throws Exception {
		RemoteHost.ensureRunning();
		// A missing list, and the host's root URL, which is not a playlist. Both must fail the
		// same way.
		for (String list : new String[] {RemoteHost.URL + "missing.m3u", RemoteHost.URL}) {
			assertNull(expandWith(list));
			assertEquals("ERROR_EXPANDING", broadcast("66729", "ERROR").getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio66729_PlaylistManager.readStatus(app));
		}
	}
}
