package com.renvenor.maghribia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an outside service that is not part of this project: by its shape, an ad banner
 * put into the screen's content layout and driven by the screen's lifecycle. The screens call
 * these hooks and depend on nothing they do; here they do nothing.
 */
final class ActivityLifecycleHelper {
	static void onCreate(Activity activity, LinearLayout contentLayout) {
	}

	static void onStart(Activity activity) {
	}

	static void onRestart() {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}
}
