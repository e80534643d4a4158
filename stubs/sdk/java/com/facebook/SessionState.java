/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.SessionState). Not Facebook's code:
 * written from the app's calls.
 */
package com.facebook;

public enum SessionState {
	OPENING, OPENED, CLOSED, CLOSED_LOGIN_FAILED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
