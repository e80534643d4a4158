/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphUser). Not Facebook's code:
 * written from the app's calls.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getInnerJSONObject().optString("id", null);
	}

	public String getName() {
		return getInnerJSONObject().optString("name", null);
	}
}
