/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics). Not its maker's code: written
 * from the app's calls. What it is given goes to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		Log.e(TAG, "logException", throwable);
	}

	public static void setUserName(String name) {
		Log.i(TAG, "setUserName: " + name);
	}

	public static void setUserIdentifier(String identifier) {
		Log.i(TAG, "setUserIdentifier: " + identifier);
	}
}
