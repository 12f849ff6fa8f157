/*
 * Builds the activity's alert dialogs with AlertDialog.Builder and shows each one at once. The
 * fatal-error dialog and the exit confirmation end the activity through one shared finishing
 * listener. The about dialog and general confirmations hand their button to a listener the caller
 * passes in.
 */
package com.gmail.boiledorange73.app.SolarMotionCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The activity's dialogs.
 */
public class AlertDialogHelper {

	// OK or Yes that finishes the activity
	private static DialogInterface.OnClickListener finisher(final Activity activity) {
		// A new listener on each call, bound to the activity passed in; it ignores which button
		// was pressed.
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		};
	}

	/**
	 * Not cancelable, so Back can't dismiss it, and OK, which finishes the activity, is the only
	 * way out.
	 */
	public static void showFatalErrorDialog(Activity activity, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.wError)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.bOK, finisher(activity))
				.show();
	}

	public static void showConfirmationDialog(Activity activity, String title, String message,
			DialogInterface.OnClickListener onYes) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.bYes, onYes)
				.setNegativeButton(R.string.bNo, null)
				.show();
	}

	public static void showExitConfirmationDialog(Activity activity) {
		showConfirmationDialog(activity, activity.getString(R.string.wExit),
				activity.getString(R.string.pConfirmExit), finisher(activity));
	}

	// The dialog closes only through OK, so onOK always runs.
	public static void showAbout(Activity activity, String appName, String versionName,
			String url, DialogInterface.OnClickListener onOK) {
		new AlertDialog.Builder(activity)
				.setTitle(appName)
				.setMessage(activity.getString(R.string.pVersion, versionName) + "\n" + url)
				.setCancelable(false)
				.setPositiveButton(R.string.bOK, onOK)
				.show();
	}
}
