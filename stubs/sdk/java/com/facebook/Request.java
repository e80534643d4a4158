/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.Request). Not Facebook's code: written
 * from the app's calls. The Graph paths the app asks for are answered from the account setting
 * (see Session); posts to "me/feed" are kept in memory and a GET of "me/feed" lists them.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private static final List<JSONObject> FEED = new ArrayList<JSONObject>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
			}
		});
	}

	public static void executeBatchAsync(Request request) {
		request.executeAsync();
	}

	/** The answer reaches the callback on the main looper. */
	public void executeAsync() {
		// Unlike the SDK, which sends the request to the Graph API over the network, this stub
		// builds the answer itself from the account setting and memory, on the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = answer();
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private Response answer() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError(190, "An active access token must be used"));
		}
		try {
			String id = Session.setting("id");
			JSONArray friends = new JSONArray();
			for (String friend : TextUtils.split(Session.setting("friends"), ",")) {
				String[] idName = friend.trim().split(":", 2);
				JSONObject f = new JSONObject().put("id", idName[0]).put("installed", true);
				friends.put(idName.length > 1 ? f.put("name", idName[1]) : f);
			}
			if ("me".equals(graphPath)) {
				return new Response(new JSONObject().put("id", id).put("name", Session.setting("name"))
						.put("email", Session.setting("email"))
						.put("hometown", new JSONObject().put("name", Session.setting("hometown"))), null);
			} else if ("me/friends".equals(graphPath)) {
				return new Response(new JSONObject().put("data", friends), null);
			} else if ("me/feed".equals(graphPath) && httpMethod == HttpMethod.POST) {
				if (!session.getPermissions().contains("publish_actions")) {
					return new Response(null, new FacebookRequestError(200, "The user hasn't authorized the application to perform this action"));
				}
				JSONObject post = new JSONObject();
				for (String key : parameters.keySet()) {
					post.put(key, parameters.getString(key));
				}
				synchronized (FEED) {
					// Posts live only in this process's static list, with ids counting up from 1
					// after the account id, where the real API stores them on Facebook.
					post.put("id", id + "_" + (FEED.size() + 1));
					FEED.add(post);
				}
				return new Response(new JSONObject().put("id", post.getString("id")), null);
			} else if ("me/feed".equals(graphPath)) {
				synchronized (FEED) {
					return new Response(new JSONObject().put("data", new JSONArray(FEED)), null);
				}
			} else if (id.equals(graphPath)) {
				String cover = Session.setting("cover");
				if (cover.startsWith("/")) {
					// relative to the app server root, as the app's other images
					cover = System.getProperty("vojo.server", "http://appserver.example/service") + cover;
				}
				return new Response(new JSONObject().put("id", id).put("cover", new JSONObject().put("source", cover)), null);
			}
			for (int i = 0; i < friends.length(); i++) {
				if (friends.getJSONObject(i).getString("id").equals(graphPath)) {
					return new Response(friends.getJSONObject(i), null);
				}
			}
			return new Response(null, new FacebookRequestError(803, "Some of the aliases you requested do not exist: " + graphPath));
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(-1, e.toString()));
		}
	}
}
