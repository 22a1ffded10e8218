package com.renvenor.maghribia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
	/** Services the screens bind (Robolectric does not create a bound service itself). */
	private static final String[] BOUND = { "AudioService" };

	private final Application app = RuntimeEnvironment.getApplication();
	/** The running services, one per class, as in the app's process. */
	private final Map<String, Service> services = new HashMap<>();
	private int startId;
	private int bindsSeen;

	@Test
	public void start() throws Exception {
		String only = System.getProperty("screen");
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
		List<String> failed = new ArrayList<>();
		boolean found = false;
		for (ResolveInfo entry : entries) {
			String name = entry.activityInfo.name;
			String screen = name.substring(name.lastIndexOf('.') + 1);
			if (only != null && !only.equals(screen)) {
				continue;
			}
			found = true;
			Class<? extends Activity> cls;
			try {
				cls = Class.forName(name).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				System.out.println(screen + ": not built yet, skipped");
				continue;
			}
			try {
				show(screen, cls);
			} catch (Throwable t) {
				t.printStackTrace(System.out);
				failed.add(screen);
			}
		}
		if (only != null && !found) {
			failed.add("no launcher entry " + only);
		}
		if (!failed.isEmpty()) {
			throw new AssertionError("failed: " + failed);
		}
	}

	private void show(String screen, Class<? extends Activity> cls) throws Exception {
		bindServices();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
		runServices();
		Activity activity = controller.get();

		System.out.println("== " + screen + ": " + title(activity));
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		Adapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			System.out.println("  row " + i + ": " + texts(adapter.getView(i, null, list)));
		}
		View content = activity.findViewById(android.R.id.content);
		System.out.println("  controls: " + controls(content, list));

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, screen + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		controller.pause().stop().destroy();
		runServices();
	}

	private static CharSequence title(Activity activity) {
		if (activity instanceof SherlockListActivity) {
			com.actionbarsherlock.app.ActionBar bar = ((SherlockListActivity) activity).getSupportActionBar();
			if (bar != null) {
				return bar.getTitle();
			}
		}
		return activity.getTitle();
	}

	/** Builds each declared service the screens bind, once, and hands its binder to bindService. */
	private void bindServices() throws Exception {
		for (String simple : BOUND) {
			String name = app.getPackageName() + "." + simple;
			if (services.containsKey(name) || !declared(name)) {
				continue;
			}
			Class<? extends Service> cls;
			try {
				cls = Class.forName(name).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				System.out.println(simple + ": not built yet, not bound");
				continue;
			}
			Intent intent = new Intent(app, cls);
			Service service = Robolectric.buildService(cls, intent).create().get();
			services.put(name, service);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(intent));
		}
	}

	private boolean declared(String name) throws Exception {
		ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
		for (int i = 0; declared != null && i < declared.length; i++) {
			if (declared[i].name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the services started since the last call (Robolectric only records startService), and
	 * lets the main looper deliver what they broadcast, until nothing more is started.
	 * Robolectric records bindService in the same list: the last intents to a bound service, one per
	 * new bind, were binds and are not started.
	 */
	private void runServices() {
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> intents = new ArrayList<>();
			for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
				intents.add(intent);
			}
			// a bind adds its connection to the bound list, an unbind moves it to the unbound one
			int binds = shadowOf(app).getBoundServiceConnections().size() + shadowOf(app).getUnboundServiceConnections().size();
			for (int i = intents.size() - 1; i >= 0 && binds > bindsSeen; i--) {
				if (isBound(intents.get(i))) {
					intents.remove(i);
					bindsSeen++;
				}
			}
			bindsSeen = binds;
			if (intents.isEmpty()) {
				return;
			}
			for (Intent intent : intents) {
				run(intent);
			}
		}
	}

	private static boolean isBound(Intent intent) {
		for (String simple : BOUND) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("." + simple)) {
				return true;
			}
		}
		return false;
	}

	private void run(Intent intent) {
		String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		Class<? extends Service> cls;
		try {
			cls = Class.forName(name).asSubclass(Service.class);
		} catch (ClassNotFoundException | NullPointerException e) {
			System.out.println("  service " + name + ": not built yet, not started");
			return;
		}
		if (IntentService.class.isAssignableFrom(cls)) {
			Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			return;
		}
		Service service = services.get(name);
		if (service == null) {
			service = Robolectric.buildService(cls, intent).create().get();
			services.put(name, service);
		}
		service.onStartCommand(intent, 0, ++startId);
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
					b.append(b.length() > 0 ? " | " : "").append(t);
				}
			}
		}
		return b.toString();
	}

	/** The shown views with an id outside the list: a TextView's text, an image's id. */
	private static String controls(View view, View list) {
		if (view == null || view == list || view.getVisibility() != View.VISIBLE) {
			return "";
		}
		String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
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
