/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphObject). Not Facebook's code:
 * written from the app's calls. A Graph answer around its JSON object.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {

	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	/** The value as the JSON holds it (String, JSONObject, ...), or null when absent. */
	public Object getProperty(String name) {
		return json.opt(name);
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
