/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphObjectList). Not Facebook's
 * code: written from the app's calls.
 */
package com.facebook.model;

import java.util.ArrayList;

public class GraphObjectList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;
}
