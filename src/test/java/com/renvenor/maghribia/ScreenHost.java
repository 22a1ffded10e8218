package com.renvenor.maghribia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the host's part for the screens (under test, or started by StartApp), as Android would:
 * the AudioService the screens bind, reached through its own binder; the services a screen
 * starts, which Robolectric only records; the player's media (every source lasts DURATION and
 * prepares in PREPARING ms); the track-info tasks, run inline; the main looper.
 */
final class ScreenHost {
	static final int DURATION = 600000;
	static final int PREPARING = 100;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService player = Robolectric.buildService(AudioService.class).create().get();
	/** Every intent the screens started, in order. */
	final List<Intent> started = new ArrayList<>();
	private int startId;

	ScreenHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, PREPARING));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(null));
	}

	/** Delivers what is due on the main looper and hands each started intent to its service, until none is left. */
	void run() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			if (started.size() > 200) {
				throw new AssertionError("the screen keeps starting services: " + started);
			}
			started.add(intent);
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (cls == AudioService.class) {
				player.onStartCommand(intent, 0, ++startId);
			} else {
				Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			}
		}
	}

	/**
	 * Recreates the screen as a rotation does. Robolectric keeps a screen's managed dialogs aside
	 * and neither saves nor shows them again, so that part of the framework is played here: the
	 * dialogs the old screen still managed and showed are shown again by the new one.
	 */
	Activity recreate(ActivityController<? extends Activity> controller) throws Exception {
		List<Integer> showing = new ArrayList<>();
		for (int id = 0; id < 20; id++) {
			Dialog dialog = shadowOf(controller.get()).getDialogById(id);
			if (dialog != null && dialog.isShowing()) {
				showing.add(id);
			}
		}
		controller.recreate();
		for (int id : showing) {
			controller.get().showDialog(id);
		}
		run();
		return controller.get();
	}

	/** Lets ms of looper time pass, then runs what was started. */
	void idleFor(long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
		run();
	}
}
