package com.renvenor.maghribia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up the screens share. The theme id is a drawable resource for the bar's
 * background, kept in shared preferences; -1 means none is set.
 */
final class ActionBarHelper {
	private static final String PREFS = "com.renvenor.maghribia.ActionBarHelper";
	private static final String THEME_ID_KEY = "themeId";

	static int getThemeId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(THEME_ID_KEY, -1);
	}

	static void setDisplayOptions(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
		actionBar.setDisplayUseLogoEnabled(useLogo);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		updateTheme(actionBar, themeId);
	}

	/** The callers in onStart pass getSupportActionBar() unchecked, so the bar may be null. */
	static void updateTheme(ActionBar actionBar, int themeId) {
		if (actionBar != null && themeId != -1) {
			actionBar.setBackgroundDrawable(actionBar.getThemedContext().getResources().getDrawable(themeId));
		}
	}

	/** The screen's label, as in "listening to %s". */
	static String getTitle(Activity activity, int themeId) {
		return activity.getTitle().toString();
	}

	/** Up goes to the declared parent screen, or closes this one when there is none. */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return false;
		}
		String parent = getParentActivityName(activity);
		if (parent != null) {
			activity.startActivity(new Intent().setClassName(activity, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		activity.finish();
		return true;
	}

	static String getParentActivityName(Activity activity) {
		ActivityInfo info;
		try {
			info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && info.parentActivityName != null) {
			return info.parentActivityName;
		}
		String parent = info.metaData == null ? null : info.metaData.getString("android.support.PARENT_ACTIVITY");
		if (parent != null && parent.charAt(0) == '.') {
			parent = activity.getPackageName() + parent;
		}
		return parent;
	}
}
