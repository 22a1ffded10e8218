package com.renvenor.maghribia;

import android.app.Activity;

/**
 * Called by every screen at the end of onCreate. The bar's theme is applied by ActionBarHelper,
 * and nothing on the screens depends on this call, so it has nothing to do.
 */
final class ThemeUtils {
	static void apply(Activity activity) {
	}
}
