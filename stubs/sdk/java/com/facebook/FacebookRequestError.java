/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.FacebookRequestError). Not Facebook's
 * code: written from the app's calls.
 */
package com.facebook;

public class FacebookRequestError {

	private final int errorCode;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
