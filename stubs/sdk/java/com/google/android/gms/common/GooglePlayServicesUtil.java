/*
 * Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil). Not
 * Google's code: written from the app's calls. The stand-in service is always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
