/*
 * Launches each launcher activity of the app's own package under Robolectric and reports what it
 * shows. start() asks the package manager for MAIN/LAUNCHER activities, optionally keeps only the
 * one named by the "screen" system property, and hands each to show(). show() builds the activity,
 * lets the shared ScreenHost run, prints the title, list rows and named controls, and saves a PNG
 * of the window before tearing the activity down. A screen that throws is logged and collected so
 * later screens still run, and any collected names fail the run at the end.
 */
package com.renvenor.maghribia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockListActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: each launcher entry of the manifest (or the one
 * named by -Dscreen=Audio66731), as Android would. Run with: mvn -q test -Dtest=StartApp
 * Prints each screen's action-bar title, list rows and controls, and writes target/screens/NAME.png.
 * Not a test (its name keeps a plain mvn test from running it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class StartApp {
	private final Application app = RuntimeEnvironment.getApplication();
	/** Runs the services the screens bind and start, as in the app's process. */
	private final ScreenHost host = new ScreenHost();

	@Test
	public void start() throws Exception {
		String only = System.getProperty("screen");
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
		List<String> failed = new ArrayList<>();
		boolean found = false;
		for (ResolveInfo entry : entries) {
			String name = entry.activityInfo.name;
			// Simple class name after the last dot; a name without a dot gives index -1 + 1 = 0,
			// so the whole name.
			String screen = name.substring(name.lastIndexOf('.') + 1);
			if (only != null && !only.equals(screen)) {
				continue;
			}
			found = true;
			try {
				show(screen, Class.forName(name).asSubclass(Activity.class));
			} catch (Throwable t) {
				t.printStackTrace(System.out);
				failed.add(screen);
			}
		}
		// Without this, a property that matched no entry would pass with nothing shown.
		if (only != null && !found) {
			failed.add("no launcher entry " + only);
		}
		if (!failed.isEmpty()) {
			throw new AssertionError("failed: " + failed);
		}
	}

	private void show(String screen, Class<? extends Activity> cls) throws Exception {
		// setup() takes the activity through create, start and resume and makes it visible, so
		// views are laid out and sized before they are read or drawn.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
		host.run();
		Activity activity = controller.get();

		System.out.println("== " + screen + ": " + title(activity));
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Screens without android.R.id.list print no rows.
		Adapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build each row fresh rather than reuse one.
			System.out.println("  row " + i + ": " + texts(adapter.getView(i, null, list)));
		}
		View content = activity.findViewById(android.R.id.content);
		// The list is passed so that its rows aren't reported again as controls.
		System.out.println("  controls: " + controls(content, list));

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, screen + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The host runs again after teardown so work released by the destroyed screen finishes
		// before the next one starts.
		controller.pause().stop().destroy();
		host.run();
	}

	private static CharSequence title(Activity activity) {
		// A Sherlock list screen whose support bar is null falls back to the activity title like
		// any other screen.
		if (activity instanceof SherlockListActivity) {
			com.actionbarsherlock.app.ActionBar bar = ((SherlockListActivity) activity).getSupportActionBar();
			if (bar != null) {
				return bar.getTitle();
			}
		}
		return activity.getTitle();
	}

	/** The texts of a row's TextViews. */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return String.valueOf(((TextView) view).getText());
		}
		StringBuilder b = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String t = texts(group.getChildAt(i));
				if (t.length() > 0) {
					// The separator goes only between non-empty texts, e.g. children "A", "", "B"
					// give "A | B".
					b.append(b.length() > 0 ? " | " : "").append(t);
				}
			}
		}
		return b.toString();
	}

	/** The shown views with an id outside the list: a TextView's text, an image's id. */
	private static String controls(View view, View list) {
		// A hidden or gone view drops its whole subtree.
		if (view == null || view == list || view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Only ids whose top byte is 0x7f are named, e.g. 0x7f0a0012 >>> 24 = 0x7f; framework ids
		// such as 0x01xxxxxx and non-positive ids get no name.
		String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
		// A named TextView or ImageView ends the descent; other named views, such as layouts, fall
		// through to their children.
		if (name != null && view instanceof TextView) {
			return " " + name + "=\"" + ((TextView) view).getText() + "\"";
		}
		if (name != null && view instanceof ImageView) {
			return " [" + name + "]";
		}
		StringBuilder b = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				b.append(controls(group.getChildAt(i), list));
			}
		}
		return b.toString();
	}
}
