package es.valridor.lib.geolocalapi;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import es.valridor.lib.io.IO;
import es.valridor.lib.network.rest.HTTPErrorResult;
import es.valridor.lib.network.rest.JSONQueryString;
import es.valridor.lib.util.TLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Client of the geo-location service: users' positions, nearby users and geofences. Every call
 * runs on its own thread, carries the app id and key as headers (x-app-id, x-app-key), and answers
 * its callback on the main thread.
 */
public class GeoLocalAPI {
	
	private static final String TAG = GeoLocalAPI.class.getName();
	
	/**
	 * The service sits under the app server root, which the "vojo.server" setting replaces.
	 */
	private static final String DEFAULT_SERVER = "http://appserver.example/service";
	private static final String PATH = "/geolocal";
	
	private final String appId;
	private final String appKey;
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	public GeoLocalAPI(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}
	
	/**
	 * Stores the user's position, shown to others only when visible. Answers a JSON array.
	 */
	public void savePosition(Context context, String userId, Location location, boolean visible,
			GeoLocalClientCallback.GeoLocalJSONArrayCallback callback) {
		JSONObject body = new JSONObject();
		try {
			body.put("userId", userId);
			body.put("lat", location.getLatitude());
			body.put("lng", location.getLongitude());
			body.put("accuracy", location.getAccuracy());
			body.put("visible", visible);
			body.put("time", location.getTime());
		} catch (Exception e) {
			TLog.e(TAG, "Error while filling savePosition", e);
		}
		request("POST", "/position", body, callback);
	}
	
	/**
	 * Visible users within radius metres of the location. Answers a JSON array of
	 * {"obj": {"customID", "position": {"location": {"coordinates": [lng, lat]}}}}.
	 */
	public void nearbyObjects(Context context, String userId, Location location, double radius,
			GeoLocalClientCallback.GeoLocalJSONArrayCallback callback) {
		String query = "";
		try {
			JSONObject params = new JSONObject();
			params.put("userId", userId);
			params.put("lat", location.getLatitude());
			params.put("lng", location.getLongitude());
			params.put("radius", radius);
			query = new JSONQueryString().buildQueryString(params);
		} catch (Exception e) {
			TLog.e(TAG, "Error while filling nearbyObjects", e);
		}
		request("GET", "/nearby?" + query, null, callback);
	}
	
	/**
	 * Last position of a visible user: {"position": {"location": {"coordinates": [lng, lat]}}}, or
	 * a 404 error when unknown.
	 */
	public void lastPosition(Context context, String userId, GeoLocalClientCallback.GeoLocalJSONObjectCallback callback) {
		request("GET", "/last/" + Uri.encode(userId), null, callback);
	}
	
	/**
	 * Places a geofence of radius metres, keyed by the message id, around the point. Answers a
	 * JSON array.
	 */
	public void addGeofence(Context context, String id, double lat, double lng, Double radius,
			GeoLocalClientCallback.GeoLocalJSONArrayCallback callback) {
		JSONObject body = new JSONObject();
		try {
			body.put("id", id);
			body.put("lat", lat);
			body.put("lng", lng);
			body.put("radius", radius);
		} catch (Exception e) {
			TLog.e(TAG, "Error while filling addGeofence", e);
		}
		request("POST", "/geofence", body, callback);
	}
	
	private static String getBaseUrl() {
		return System.getProperty("vojo.server", DEFAULT_SERVER) + PATH;
	}
	
	/**
	 * Sends the request on a new thread. A 200 answer goes to the callback's onSuccess, any other
	 * status or an I/O error to handleError, both on the main thread.
	 * @param body JSON body of a POST, null for a GET
	 */
	private void request(final String method, final String uri, final JSONObject body,
			final GeoLocalClientCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				int code = HTTPErrorResult.NO_CONNECTION;
				String response = null;
				try {
					URL url = new URL(getBaseUrl() + uri);
					TLog.v(TAG, "--> (" + method + ") " + url);
					
					conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(5000);
					conn.setConnectTimeout(5000);
					conn.setRequestMethod(method);
					conn.addRequestProperty("x-app-id", appId);
					conn.addRequestProperty("x-app-key", appKey);
					conn.addRequestProperty("Accept", "application/json");
					
					if (body != null) {
						byte[] bytes = body.toString().getBytes("UTF-8");
						conn.setDoOutput(true);
						conn.addRequestProperty("Content-Type", "application/json;charset=utf-8");
						conn.setFixedLengthStreamingMode(bytes.length);
						OutputStream os = conn.getOutputStream();
						os.write(bytes);
						IO.close(os);
					}
					
					code = conn.getResponseCode();
					is = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
					if (is != null) {
						response = IO.readIt(is);
					}
					TLog.d(TAG, "<-- " + code + " " + response);
				} catch (Throwable e) {
					TLog.e(TAG, "Error while requesting " + uri, e);
					code = HTTPErrorResult.NO_CONNECTION;
					response = e.getMessage();
				} finally {
					IO.close(is);
					IO.close(conn);
				}
				
				final int responseCode = code;
				final String responseBody = response;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (responseCode == HttpURLConnection.HTTP_OK) {
							callback.onSuccess(responseBody);
						} else {
							callback.handleError(responseCode, responseBody);
						}
					}
				});
			}
		}).start();
	}
}
