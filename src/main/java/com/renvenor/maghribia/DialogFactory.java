/*
 * Builds a standard alert dialog with the system warning icon and title and an OK button whose
 * null listener only dismisses it.
 */
package com.renvenor.maghribia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The error dialog (dialog id 0) of the screens.
 */
final class DialogFactory {
	static Dialog create(Activity activity) {
		return new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(android.R.string.dialog_alert_title)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
