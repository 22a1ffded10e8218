package com.renvenor.maghribia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the user's part on one screen, opened as the app starts it with a ScreenHost in the
 * host's part: taps rows and buttons, chooses from the menus, reads what the screen shows.
 */
final class ScreenUser {
	final ScreenHost host;
	final ActivityController<? extends Activity> controller;
	Activity activity;

	ScreenUser(String screen) throws Exception {
		this(screen, new ScreenHost());
	}

	/** Opens the screen with that host in the host's part. */
	ScreenUser(String screen, ScreenHost host) throws Exception {
		RemoteHost.ensureRunning();
		this.host = host;
		controller = Robolectric.buildActivity(Class.forName("com.renvenor.maghribia." + screen).asSubclass(Activity.class))
				.setup();
		activity = controller.get();
		host.run();
	}

	/** Recreates the screen as a rotation does. */
	void recreate() throws Exception {
		activity = host.recreate(controller);
	}

	/** The track the row shows. */
	AudioItem item(int row) {
		return (AudioItem) ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getItem(row);
	}

	/** The first row holding a track of that type. */
	int rowOf(TrackType type) {
		int row = 0;
		while (item(row).getType() != type) {
			row++;
		}
		return row;
	}

	void tap(int row) throws Exception {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		host.run();
	}

	/** Taps the row and lets its track get prepared. */
	void play(int row) throws Exception {
		tap(row);
		host.idleFor(ScreenHost.PREPARING);
	}

	void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.run();
	}

	void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		host.run();
	}

	ContextMenu contextMenu(int row) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ContextMenu menu = new ContextMenuBuilder(activity);
		View view = list.getAdapter().getView(row, null, list);
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(view, row, row));
		return menu;
	}

	/** The entry of that title, null when the menu has none. */
	MenuItem contextItem(ContextMenu menu, int title) {
		for (int i = 0; i < menu.size(); i++) {
			if (activity.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	void choose(MenuItem item) throws Exception {
		activity.onContextItemSelected(item);
		host.run();
	}

	/** Chooses the entry of that title from the row's context menu. */
	void choose(int row, int title) throws Exception {
		MenuItem item = contextItem(contextMenu(row), title);
		if (item == null) {
			throw new AssertionError("no " + activity.getString(title) + " for row " + row);
		}
		choose(item);
	}

	/**
	 * Track info of the row from its context menu: the dialog shown last. Android prepares a
	 * managed dialog each time it is shown, Robolectric only when it creates it: the info dialog
	 * (id 2 in every screen) shown again is prepared here.
	 */
	Dialog trackInfo(int row) throws Exception {
		Dialog before = shadowOf(activity).getDialogById(2);
		choose(row, R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == before) {
			Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
			prepare.setAccessible(true);
			prepare.invoke(activity, 2, dialog);
		}
		return dialog;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
