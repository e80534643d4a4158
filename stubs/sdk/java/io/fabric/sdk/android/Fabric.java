/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric). Not its maker's code: written from the app's
 * calls. Starting a kit only goes to the Android log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class Fabric {

	private Fabric() {
	}

	public static void with(Context context, Crashlytics kit) {
		Log.i("Fabric", "with " + context.getPackageName() + ": " + kit.getClass().getName());
	}
}
