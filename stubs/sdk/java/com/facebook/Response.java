/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.Response). Not Facebook's code: written
 * from the app's calls.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {

	private final JSONObject json;
	private final FacebookRequestError error;

	Response(JSONObject json, FacebookRequestError error) {
		this.json = json;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	/** Null when the request failed. */
	public GraphObject getGraphObject() {
		return getGraphObjectAs(GraphObject.class);
	}

	/** The answer wrapped in a graph object type: GraphObject or one of its subclasses. */
	public <T> T getGraphObjectAs(Class<T> type) {
		if (json == null) {
			return null;
		}
		try {
			return type.getConstructor(JSONObject.class).newInstance(json);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(type.getName(), e);
		}
	}
}
