package com.renvenor.maghribia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval from start() until stop(). The screens use
 * it to blink the current time while playback is paused.
 */
final class BlinkTimer {
	private static final int INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable repeat;

	BlinkTimer(final Runnable tick) {
		repeat = new Runnable() {
			public void run() {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	void start() {
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(repeat);
	}
}
