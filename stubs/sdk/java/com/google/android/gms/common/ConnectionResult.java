/*
 * Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult). Not Google's
 * code: written from the app's calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
