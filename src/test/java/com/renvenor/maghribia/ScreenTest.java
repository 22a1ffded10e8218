/*
 * Runs the same checks once on each playlist screen named in screens(). Before every test a fresh
 * ScreenHost plays the host's part and a ScreenUser opens the screen. A test acts through the
 * user, lets the host deliver started services and looper time, then reads the views, the
 * AudioService's state, the shared preferences or the started intents. reopen closes the screen
 * and opens a new one with whatever host the field holds at that moment.
 */
package com.renvenor.maghribia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job of a playlist screen, through the screen as the app starts it, with ScreenHost in the
 * host's part. One run per screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * The name pattern puts the screen name in each run's title, so a failure names its screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Audio66729" }, { "Audio66730" }, { "Audio66731" }, { "Audio66732" }, { "Audio66734" }, { "Audio66735" },
		});
	}

	/** The rows of each screen: its arrays, with the tracks of a remote list in the list's place. */
	private static final Map<String, String> ROWS = new HashMap<>();
	static {
		// Titles joined by '|' in row order; only three screens have a live stream row, and a test
		// that needs one skips when indexOf gives -1.
		ROWS.put("Audio66729", "Track one|Track two|Remote track one|Remote track two|Live stream");
		ROWS.put("Audio66730", "Track one|Track two|Remote track one|Live stream");
		ROWS.put("Audio66731", "Track one|Remote track two|Remote track three");
		ROWS.put("Audio66732", "Track one|Track two|Track three");
		ROWS.put("Audio66734", "Track one|Remote track one|Remote track two|Remote track three");
		ROWS.put("Audio66735", "Track one|Remote track one|Remote track two|Remote track three|Live stream");
	}

	private final String screen;
	private final List<String> rows;
	/**
	 * Not final: one test replaces it before reopen so the screen comes back with a new player.
	 */
	private ScreenHost host;
	private ScreenUser user;
	private Activity activity;

	/**
	 * split takes a regular expression, so the bar is escaped; "Track one|Track two" gives the two
	 * titles in row order.
	 */
	public ScreenTest(String screen) {
		this.screen = screen;
		this.rows = Arrays.asList(ROWS.get(screen).split("\\|"));
	}

	@Before
	public void open() throws Exception {
		// A new host per test gives a new AudioService bound as the screen's player and sets the
		// media and task shadows before the screen opens.
		host = new ScreenHost();
		start();
	}

	private void start() throws Exception {
		user = new ScreenUser(screen, host);
		activity = user.activity;
	}

	/** Closes the screen and starts it again. */
	private void reopen() throws Exception {
		// Taking the screen through pause, stop and destroy ends the old instance before start
		// builds a new one with the host the field now holds.
		user.controller.pause().stop().destroy();
		start();
	}

	@Test
	public void showsItsTracksAndRefreshesAnExpandableList() throws Exception {
		assertEquals(rows, shownRows());
		// Looks the array up by name, for example Audio66729_track_types, since each screen keeps
		// its own.
		int types = activity.getResources().getIdentifier(screen + "_track_types", "array", activity.getPackageName());
		MenuItem refresh = options().findItem(R.id.refresh);
		// The refresh item must be offered exactly when some row type of the screen is "playlist".
		assertEquals(Arrays.asList(activity.getResources().getStringArray(types)).contains("playlist"), refresh != null);
		if (refresh != null) {
			shadowOf(activity).clickMenuItem(R.id.refresh);
			// The spinner is the action view while the reload is pending; after host.run it is
			// gone and the same rows are shown.
			assertNotNull("spinner", refresh.getActionView());
			host.run();
			assertNull("spinner", refresh.getActionView());
			assertEquals(rows, shownRows());
		}
	}

	@Test
	public void tappingATrackPlaysIt() throws Exception {
		// Row 1 exists on every screen: each has at least three rows.
		user.tap(1);
		// The player stays in Preparing until ScreenHost.PREPARING ms of looper time pass.
		assertEquals(PlaybackState.Preparing, host.player.getState());
		assertEquals(rows.get(1), user.text(R.id.track_title));
		host.idleFor(ScreenHost.PREPARING);
		assertTrue(host.player.isPlaying());
		// ScreenHost gives every source 600000 ms: 600 s, shown as 10:00.
		assertEquals("10:00", user.text(R.id.time_total));
		assertPauseShown(true);
	}

	@Test
	public void playAndPauseButtonsPauseAndResume() throws Exception {
		user.click(R.id.play);
		host.idleFor(ScreenHost.PREPARING);
		assertTrue(host.player.isPlaying());
		assertEquals(rows.get(0), user.text(R.id.track_title));
		assertPauseShown(true);
		user.click(R.id.pause);
		assertTrue(host.player.isPaused());
		assertPauseShown(false);
		user.click(R.id.play);
		// No idleFor here: the paused track must resume at once rather than go through Preparing
		// again.
		assertTrue("resumed without preparing again", host.player.isPlaying());
		assertEquals(rows.get(0), user.text(R.id.track_title));
		assertPauseShown(true);
	}

	@Test
	public void previousAndNextMoveThroughTheList() throws Exception {
		user.play(0);
		user.click(R.id.next);
		host.idleFor(ScreenHost.PREPARING);
		assertEquals(rows.get(1), user.text(R.id.track_title));
		user.click(R.id.prev);
		host.idleFor(ScreenHost.PREPARING);
		assertEquals(rows.get(0), user.text(R.id.track_title));
		assertTrue(host.player.isPlaying());
	}

	@Test
	public void seekBarMovesThePosition() throws Exception {
		user.play(0);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(ScreenHost.DURATION, bar.getMax());
		// The test expects one DPAD_RIGHT to step a twentieth of the max: 600000 / 20 = 30000 ms,
		// shown as 0:30 both in the view and for the player's position.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		host.run();
		assertEquals(ScreenHost.DURATION / 20, bar.getProgress());
		assertEquals("0:30", user.text(R.id.time_current));
		assertEquals("0:30", TimeFormatter.format(host.player.getPosition()));
	}

	@Test
	public void currentTimeBlinksWhilePaused() throws Exception {
		user.play(0);
		user.click(R.id.pause);
		// While paused, the current time is seen both visible and invisible across the samples;
		// once playing, only visible.
		assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), timeVisibilities());
		user.click(R.id.play);
		assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE)), timeVisibilities());
	}

	@Test
	public void stopFromTheOptionsMenu() throws Exception {
		user.play(0);
		// Stop must also reset the shown time to 0:00 and bring the play button back.
		user.menu(R.id.stop);
		assertTrue(host.player.isStopped());
		assertPauseShown(false);
		assertEquals("0:00", user.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheSubmenus() throws Exception {
		// Each step: the menu item, the mode it should set, and the icon that mode shows.
		Object[][] steps = {
				{ R.id.shuffle_mode_on, PlaylistMode.SHUFFLE, R.drawable.ic_indicator_shuffle_on },
				{ R.id.shuffle_mode_off, PlaylistMode.SEQUENTIAL, R.drawable.ic_indicator_shuffle_off },
				{ R.id.repeat_mode_single, RepeatMode.ONE_TRACK, R.drawable.ic_indicator_repeat_one },
				{ R.id.repeat_mode_all, RepeatMode.ALL_TRACKS, R.drawable.ic_indicator_repeat_all },
				{ R.id.repeat_mode_off, RepeatMode.OFF, R.drawable.ic_indicator_repeat_off } };
		for (Object[] step : steps) {
			user.menu((Integer) step[0]);
			assertModeShown((Enum<?>) step[1], (Integer) step[2]);
			assertEquals(step[1], step[1] instanceof RepeatMode ? host.player.getRepeatMode() : host.player.getPlaylistMode());
		}
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAreKept() throws Exception {
		// Shuffle toggles, with a toast when it turns on; two clicks on repeat give ONE_TRACK,
		// then ALL_TRACKS.
		user.click(R.id.indicator_shuffle_box);
		assertModeShown(PlaylistMode.SHUFFLE, R.drawable.ic_indicator_shuffle_on);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		user.click(R.id.indicator_shuffle_box);
		assertModeShown(PlaylistMode.SEQUENTIAL, R.drawable.ic_indicator_shuffle_off);
		user.click(R.id.indicator_repeat_box);
		assertModeShown(RepeatMode.ONE_TRACK, R.drawable.ic_indicator_repeat_one);
		user.click(R.id.indicator_repeat_box);
		assertModeShown(RepeatMode.ALL_TRACKS, R.drawable.ic_indicator_repeat_all);
		// This third shuffle click turns it on again, so SHUFFLE and ALL_TRACKS are the modes that
		// must survive the reopen.
		user.click(R.id.indicator_shuffle_box);

		// a new start of the screen, with a new player, shows the kept modes
		host = new ScreenHost();
		// The new host's player was never given these modes, so they can only come back from the
		// shared preferences assertModeShown reads.
		reopen();
		assertModeShown(PlaylistMode.SHUFFLE, R.drawable.ic_indicator_shuffle_on);
		assertModeShown(RepeatMode.ALL_TRACKS, R.drawable.ic_indicator_repeat_all);
	}

	@Test
	public void trackInfoFromTheContextMenu() throws Exception {
		// the host's metadata reader answers with the asset's tags
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The first row's asset in the screen's folder; "Audio66729".substring(5) gives "66729"
		// for the end of the folder name.
		AssetFileDescriptor asset = activity.getAssets().openFd(screen + "/playlist_472152_503402_" + screen.substring(5)
				+ "/" + user.item(0).getUri());
		// Matches what the descriptor transform yields for that asset, so the metadata added under
		// this key is what the reader finds.
		String source = "asset@" + asset.getStartOffset();
		asset.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		// Selected directly, without host.run, so the progress dialog can be seen before the info
		// task has run.
		activity.onContextItemSelected(user.contextItem(user.contextMenu(0), R.string.audio_context_menu_track_info));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The task runs inline under ScreenHost's executor, and the looper then delivers its
		// result to the screen.
		host.run();
		assertTrackInfoShown();
		assertEquals("Placeholder artist", trackInfo(R.id.artist_text));
		assertEquals("Placeholder album", trackInfo(R.id.album_text));
		assertEquals("2024", trackInfo(R.id.year_text));

		// a live stream's info comes from its server's status page (a new screen: Robolectric
		// prepares a managed dialog only once)
		int live = rows.indexOf("Live stream");
		if (live >= 0) {
			reopen();
			user.choose(live, R.string.audio_context_menu_track_info);
			// The title line holds the row title and the stream's own title, with any whitespace
			// between them.
			assertTrue(trackInfo(R.id.title_text).matches("Live stream\\s+Evening hour, live loop"));
			String status = trackInfo(R.id.shoutcast_text);
			// These parts come from the status page the local audio host serves for the stream.
			assertTrue(status, status.startsWith("Online") && status.contains("Max listeners: 32") && status.contains("Bitrate: 16 kbps"));
		}
	}

	@Test
	public void keepsItsOwnTracksWhileThePlayerHoldsAnotherList() throws Exception {
		// A one-track playlist that belongs to no screen, set on the player before the screen
		// opens again.
		Playlist other = new PlaylistBuilder("Other/playlist", "Other")
				.addTracks(Arrays.asList(new AudioItem("other.ogg", "Other track", "", TrackType.ASSET))).build();
		host.player.setPlaylist(other);
		reopen();
		assertEquals(rows, shownRows());
		// Identity, not equality: the screen shows its own rows without replacing the player's
		// playlist.
		assertTrue(host.player.getPlaylist() == other);
	}

	@Test
	public void shareFromTheContextMenu() throws Exception {
		user.choose(0, R.string.audio_context_menu_share);
		assertSharing(rows.get(0), shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void ringtoneWhilePhoneIdleNotificationAndAlarmSounds() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
		// Without a phone, the ringtone entry must not be offered at all.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(user.contextItem(user.contextMenu(0), R.string.audio_context_menu_ringtone));
		// The phone type is restored so all three entries are offered in the loop below.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		int[][] choices = { { R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE },
				{ R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION },
				{ R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM } };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		// For example Audio66729/playlist_472152_503402_66729, the folder the screen must send
		// with the track.
		String folder = screen + "/playlist_472152_503402_" + screen.substring(5);
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		try (InputStream in = activity.getAssets().open(folder + "/track_one.ogg")) {
			for (int b; (b = in.read()) != -1;) {
				track.write(b);
			}
		}
		String extra = "com.renvenor.maghribia.SetRingtoneService.";
		for (int i = 0; i < choices.length; i++) {
			user.choose(0, choices[i][0]);
			// host.run handled the service inline, so the copy and the default are in place by
			// now.
			Intent sent = host.started.get(host.started.size() - 1);
			assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
			assertEquals("track_one.ogg", ((AudioItem) sent.getParcelableExtra(extra + "AUDIO_ITEM")).getUri());
			assertEquals(folder, sent.getStringExtra(extra + "AUDIO_FOLDER"));
			assertEquals(choices[i][1], sent.getIntExtra(extra + "RINGTONE_TYPE", -1));
			// the default is a copy of the track in the type's folder
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, choices[i][1]);
			assertNotNull(sound);
			try (Cursor row = activity.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
				row.moveToFirst();
				File copy = new File(row.getString(0));
				assertEquals(folders[i], copy.getParentFile().getName());
				// The copy must sit in the type's own folder and match the asset byte for byte.
				assertArrayEquals(folders[i], track.toByteArray(), Files.readAllBytes(copy.toPath()));
			}
		}
	}

	@Test
	public void shareItemInTheActionBarSharesTheTrackOrTheScreen() throws Exception {
		// A share target registered for plain-text ACTION_SEND, so the provider has a first item
		// to invoke.
		ResolveInfo sharer = new ResolveInfo();
		sharer.activityInfo = new ActivityInfo();
		sharer.activityInfo.packageName = activity.getPackageName();
		sharer.activityInfo.name = "Sharer";
		sharer.activityInfo.applicationInfo = activity.getApplicationInfo();
		sharer.nonLocalizedLabel = "Sharer";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
		// Before any track plays, the share text names the screen's title; once one plays, it
		// names the track.
		assertEquals(activity.getString(R.string.listening_to, activity.getTitle()), actionBarShare().getStringExtra(Intent.EXTRA_TEXT));
		user.play(0);
		assertSharing(rows.get(0), actionBarShare());
	}

	@Test
	public void upFinishesTheScreen() throws Exception {
		user.menu(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bindsThePlayerOnceAndUnbindsOnStop() throws Exception {
		user.play(0);
		user.play(1);
		// Two plays on one screen must still leave a single binding, and stopping the screen
		// removes it.
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
		user.controller.pause().stop();
		assertEquals(0, shadowOf(host.app).getBoundServiceConnections().size());
	}

	@Test
	public void goToCurrentTrackSelectsThePlayingRow() throws Exception {
		user.menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		int last = rows.size() - 1;
		// The expected selection is rows.size() - 1, for example 4 on a five-row screen.
		user.play(last);
		user.menu(R.id.goto_current_track);
		assertEquals(last, ((ListView) activity.findViewById(android.R.id.list)).getSelectedItemPosition());
	}

	@Test
	public void recreationKeepsTheStateAndTheTrackInfoDialog() throws Exception {
		// A track plays and the info dialog is open when the screen is rebuilt;
		// ScreenHost.recreate shows the dialog again on the new instance.
		user.play(0);
		user.choose(0, R.string.audio_context_menu_track_info);
		user.recreate();
		activity = user.activity;
		assertEquals(rows, shownRows());
		assertEquals(rows.get(0), user.text(R.id.track_title));
		assertPauseShown(true);
		assertTrackInfoShown();
	}

	@Test
	public void recreationWhileTrackInfoIsFetchedAndTheListLoads() throws Exception {
		// No host.run before recreate: the info task is still pending as the screen is rebuilt,
		// and the run inside recreate finishes it.
		activity.onContextItemSelected(user.contextItem(user.contextMenu(0), R.string.audio_context_menu_track_info));
		user.recreate();
		activity = user.activity;
		assertEquals(rows, shownRows());
		assertTrackInfoShown();
	}

	@Test
	public void choiceOnAPositionWithNoItemIsAnError() throws Exception {
		ContextMenu menu = user.contextMenu(0);
		MenuItem share = user.contextItem(menu, R.string.audio_context_menu_share);
		// An entry in the real entries' group whose id, rows.size() + 5, matches no row: 10 on a
		// five-row screen.
		user.choose(menu.add(share.getGroupId(), rows.size() + 5, 0, "none"));
		assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
	}

	private List<String> shownRows() {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row's view is built fresh from the adapter, so the titles are what the adapter
			// gives.
			shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText().toString());
		}
		return shown;
	}

	/** The options menu as the action bar gets it. */
	private Menu options() {
		Menu menu = new MenuBuilder(activity);
		// Create then prepare, in the framework's order, so changes the screen makes while
		// preparing are included.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** What the share item's provider starts, through the first share target it offers. */
	private Intent actionBarShare() {
		SubMenu targets = new MenuBuilder(activity).addSubMenu("share");
		// The provider fills the submenu with share targets; invoking the first starts its intent,
		// read back as the next started activity.
		options().findItem(R.id.share).getActionProvider().onPrepareSubMenu(targets);
		((MenuItemImpl) targets.getItem(0)).invoke();
		return shadowOf(activity).getNextStartedActivity();
	}

	private Set<Integer> timeVisibilities() throws Exception {
		Set<Integer> seen = new HashSet<>();
		// Eight samples 250 ms apart cover 2 s of looper time, each followed by host.run.
		for (int i = 0; i < 8; i++) {
			host.idleFor(250);
			seen.add(activity.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	private void assertPauseShown(boolean pause) {
		// Exactly one of the two buttons shows: while playing, play is gone and pause is visible.
		assertEquals(pause ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(pause ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	private void assertModeShown(Enum<?> mode, int icon) {
		boolean repeat = mode instanceof RepeatMode;
		// The screens keep the modes in this preferences file as enum names, one key per kind.
		String stored = activity.getSharedPreferences("com.renvenor.maghribia.AudioActivity", 0)
				.getString(repeat ? "REPEAT_MODE" : "PLAYLIST_MODE", null);
		assertEquals(mode.name(), stored);
		ImageView indicator = (ImageView) activity.findViewById(repeat ? R.id.indicator_repeat : R.id.indicator_shuffle);
		assertEquals(icon, shadowOf(indicator.getDrawable()).getCreatedFromResId());
	}

	/** A line of the track-info dialog this screen shows; null when the line is not shown. */
	private String trackInfo(int id) {
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog && info.isShowing());
		Context owner = info.getContext();
		// Unwraps the dialog's context down to an activity, so a dialog still tied to the screen
		// from before recreation fails the check.
		while (owner instanceof ContextWrapper && owner != activity) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		assertEquals(activity, owner);
		TextView line = (TextView) info.findViewById(id);
		// Hidden lines read as null, so a caller can tell an absent line from an empty one.
		return line.getVisibility() == View.VISIBLE ? line.getText().toString() : null;
	}

	private void assertTrackInfoShown() {
		assertEquals("Track one", trackInfo(R.id.title_text));
		assertEquals("First placeholder track", trackInfo(R.id.description_text));
	}

	private static void assertSharing(String title, Intent sent) {
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains(title));
	}
}
