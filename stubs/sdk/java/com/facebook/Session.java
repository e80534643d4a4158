/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.Session). Not Facebook's code: written
 * from the app's calls. Signing in plays the account in facebook-account.properties (class path);
 * any of its keys can be overridden by the system property "facebook.stub.<key>", e.g.
 * -Dfacebook.stub.cancel=true cancels the sign-in. The granted permissions are kept in
 * SharedPreferences as the token cache, so a later session can open without the login screen.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;
		private StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		/** No login screen is started, so no result comes back under this code. */
		public NewPermissionsRequest setRequestCode(int requestCode) {
			return this;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static final String TOKEN_CACHE = "facebook-stub-token";
	private static final String KEY_PERMISSIONS = "permissions";

	private static Session active;

	private final Context context;
	private final StatusCallback callback;
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state;

	private Session(Context context, StatusCallback callback) {
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	public static Session getActiveSession() {
		return active;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return openActiveSession(activity, allowLoginUI, null, callback);
	}

	/**
	 * A cached token holding every asked permission opens at once (OPENED). Otherwise, with
	 * allowLoginUI, the account signs in: OPENING, then OPENED or, when cancelled,
	 * CLOSED_LOGIN_FAILED. Without it, null. The states reach the callback on the main looper.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
			StatusCallback callback) {
		Session session = new Session(activity, callback);
		String cached = session.cache().getString(KEY_PERMISSIONS, null);
		if (cached != null) {
			session.permissions.addAll(Arrays.asList(TextUtils.split(cached, ",")));
		}
		if (cached != null && (permissions == null || session.permissions.containsAll(permissions))) {
			session.state = SessionState.OPENED;
			session.post(callback, SessionState.OPENED, null);
		} else if (allowLoginUI) {
			session.grant(permissions);
			session.state = SessionState.OPENING;
			session.post(callback, SessionState.OPENING, null);
			if (Boolean.parseBoolean(setting("cancel"))) {
				session.post(callback, SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in cancelled"));
			} else {
				session.post(callback, SessionState.OPENED, null);
			}
		} else {
			return null;
		}
		active = session;
		return session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public SessionState getState() {
		return state;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/** Closes this session and forgets its token, so the next sign-in plays the account again. */
	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		cache().edit().clear().commit();
	}

	/** No login activity is ever started, so no result is this session's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** The account grants the asked permissions; the request's callback gets OPENED. */
	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				grant(request.permissions);
				if (state == SessionState.OPENED) {
					saveToken();
				}
				if (request.callback != null) {
					request.callback.call(Session.this, state, null);
				}
			}
		});
	}

	private void post(final StatusCallback to, final SessionState newState, final Exception exception) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				state = newState;
				if (newState == SessionState.OPENED) {
					saveToken();
				}
				if (to != null) {
					to.call(Session.this, newState, exception);
				}
			}
		});
	}

	private void grant(List<String> asked) {
		if (asked != null) {
			for (String permission : asked) {
				if (!permissions.contains(permission)) {
					permissions.add(permission);
				}
			}
		}
	}

	private void saveToken() {
		cache().edit().putString(KEY_PERMISSIONS, TextUtils.join(",", permissions)).commit();
	}

	private SharedPreferences cache() {
		return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
	}

	/** A key of the account setting, or its "facebook.stub.<key>" system property. */
	static String setting(String key) {
		Properties account = new Properties();
		try {
			InputStream in = Session.class.getResourceAsStream("/facebook-account.properties");
			if (in != null) {
				account.load(new InputStreamReader(in, "UTF-8"));
				in.close();
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return System.getProperty("facebook.stub." + key, account.getProperty(key));
	}

}
