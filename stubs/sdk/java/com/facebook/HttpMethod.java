/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.HttpMethod). Not Facebook's code:
 * written from the app's calls.
 */
package com.facebook;

public enum HttpMethod {
	GET, POST
}
