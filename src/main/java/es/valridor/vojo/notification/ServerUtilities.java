package es.valridor.vojo.notification;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import es.valridor.lib.network.rest.AbstractResult;
import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.TLog;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.User;
import es.valridor.vojo.requests.VojoAsyncRequest;
import es.valridor.vojoapp.VojoApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device and its push id with the app's server. A device with no logged-in user is
 * given an anonymous user id by the server and becomes fake registered with it.
 */
public class ServerUtilities {

	private static final String TAG = ServerUtilities.class.getSimpleName();

	/**
	 * Waits for the answer, so it runs on the push service's worker thread.
	 */
	public static void register(Context context, String regId) {
		AbstractResult result = new DeviceRequest(context, "/devices/register", regId).executeSync();
		if (result instanceof RequestResult) {
			onRegistered(context, (RequestResult) result);
		}
	}

	public static void unregister(Context context, String regId) {
		new DeviceRequest(context, "/devices/unregister", regId).executeSync();
	}

	/**
	 * Sends the stored push id in the background, with no waiting dialog: the context may be a
	 * service.
	 */
	public static void asyncRegister(final Context context) {
		new DeviceRequest(context, "/devices/register", GCMRegistrar.getRegistrationId(context)) {

			@Override
			protected void onSuccessfulRequest(RequestResult result) {
				onRegistered(context, result);
			}
		}.execute(false);
	}

	/**
	 * A user who has not logged in keeps the id the server returned, as a fake registered user.
	 */
	private static void onRegistered(Context context, RequestResult result) {
		String userId = result.result.optString("userId");
		if (result.result.optInt("error", 1) == 0 && !VojoApp.isRegistered() && !TextUtils.isEmpty(userId)) {
			User user = VojoPrefs.readUser(context);
			user._id = userId;
			user.fakeRegistered = true;
			VojoApp.saveUser(context, user);
		}
	}

	/**
	 * POST with "userId" (empty when there is none yet) and "regId".
	 */
	private static class DeviceRequest extends VojoAsyncRequest {

		private String userId;
		private String regId;

		public DeviceRequest(Context c, String uri, String regId) {
			super(c, FastAsyncRequest.HttpMethod.POST, uri);
			this.userId = VojoPrefs.getUserId(c);
			this.regId = regId;
		}

		@Override
		protected void doFillParams(JSONObject params) throws JSONException {
			params.put("userId", userId);
			params.put("regId", regId);
		}

		@Override
		protected void onHTTPError(int error) {
			TLog.w(TAG, "Device request failed: " + error);
		}

		@Override
		protected void onSuccessfulRequest(RequestResult result) {
		}
	}
}
