/*
 * Shows short or long toasts with the application instance as context; the Activity overloads and
 * showLong(int) reuse one shared Toast, updating its text and duration instead of creating
 * another.
 */
package com.galravio.bysk.utils;

import android.app.Activity;
import android.widget.Toast;

import com.galravio.bysk.app.BoCloudVideoApp;

public class ToastUtil {

	private static Toast toast;

	
	/**
	 * Creates a new Toast on each call and leaves the shared one untouched.
	 */
	public static void showShort(int stringID) {
		Toast.makeText(BoCloudVideoApp.instance, stringID, Toast.LENGTH_SHORT)
				.show();
	}
	public static void showShort(Activity c, String text) {
		// The Activity is only checked for null; the toast itself always uses the application
		// instance.
		if (c == null) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(BoCloudVideoApp.instance, text,
					Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}
	

	public static void showLong(int stringID) {
		if (toast == null) {
			toast = Toast.makeText(BoCloudVideoApp.instance,stringID, Toast.LENGTH_LONG);
		} else {
			toast.setText(stringID);
			toast.setDuration(Toast.LENGTH_LONG);
		}
		toast.show();
	}
	
	public static void showLong(Activity c, String text) {
		if (c == null) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(BoCloudVideoApp.instance, text,
					Toast.LENGTH_LONG);
		} else {
			toast.setText(text);
			toast.setDuration(Toast.LENGTH_LONG);
		}
		toast.show();
	}

}
