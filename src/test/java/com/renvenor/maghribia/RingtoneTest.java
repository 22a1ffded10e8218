/*
 * Checks the two ways a track can fail to become a ringtone, notification or alarm sound. On each
 * of three screens, a live stream row chosen through each of the three context-menu entries gives
 * a toast naming the sound type and starts no SetRingtoneService intent. A remote file the local
 * audio host lacks makes SetRingtoneService broadcast its error action and leaves the default
 * ringtone unset.
 */
package com.renvenor.maghribia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A track as ringtone, notification or alarm sound: a live stream the screens refuse, a remote
 * track that cannot be fetched. (ScreenTest follows an asset track to the copy the default points at.)
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix of SetRingtoneService's extra keys and broadcast actions, joined with a suffix such
	 * as "ERROR".
	 */
	private static final String EXTRA = "com.renvenor.maghribia.SetRingtoneService.";
	/**
	 * Each row holds the context-menu entry's title, the RingtoneManager type that entry stands
	 * for, and the name of that type that the refusal toast puts in its message.
	 */
	private static final int[][] CHOICES = {
			{ R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE, R.string.ringtone },
			{ R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION, R.string.notification_sound },
			{ R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM, R.string.alarm_sound } };

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void liveStreamIsRefusedAndStartsNoService() throws Exception {
		// The screens whose rows include a live stream, as ScreenTest's ROWS lists them.
		for (String screen : new String[] { "Audio66729", "Audio66730", "Audio66735" }) {
			ScreenUser user = new ScreenUser(screen);
			for (int[] choice : CHOICES) {
				user.choose(user.rowOf(TrackType.STREAM), choice[0]);
				assertEquals(screen, app.getString(R.string.unable_to_set_live_stream, app.getString(choice[2])),
						ShadowToast.getTextOfLatestToast());
			}
			// host.started holds every intent the screen started while ScreenHost.run delivered
			// them, so this one loop covers all three choices.
			for (Intent started : user.host.started) {
				assertFalse(screen, started.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
			}
		}
	}

	@Test
	public void remoteTrackThatCannotBeFetchedGivesErrorAndSetsNoDefault() throws Exception {
		RemoteHost.ensureRunning();
		// as a screen sends a remote file, here one the host does not have
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(EXTRA + "AUDIO_ITEM", new AudioItem(RemoteHost.URL + "missing.ogg", "Missing", null, TrackType.FILE))
				.putExtra(EXTRA + "AUDIO_FOLDER", "Audio66730/playlist_472152_503402_66730")
				.putExtra(EXTRA + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// onHandleIntent runs on the test thread, so the broadcasts checked below are already sent
		// when it returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(EXTRA + "ERROR", sent.get(sent.size() - 1).getAction());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
