package es.valridor.lib.geolocalapi;

import es.valridor.lib.network.rest.HTTPErrorResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of a GeoLocalAPI call, delivered on the main thread: the parsed body of a 200 response
 * to handleResponse, anything else to handleError.
 */
public abstract class GeoLocalClientCallback {
	
	/**
	 * Called with the body of a 200 response.
	 */
	abstract void onSuccess(String body);
	
	/**
	 * @param errorCode the HTTP status, or -100 when there was no answer or it could not be read
	 */
	protected abstract void handleError(Integer errorCode, String msg);
	
	/**
	 * For calls answered with a JSON array
	 */
	public static abstract class GeoLocalJSONArrayCallback extends GeoLocalClientCallback {
		
		@Override
		void onSuccess(String body) {
			JSONArray response;
			try {
				response = new JSONArray(body);
			} catch (JSONException e) {
				handleError(HTTPErrorResult.NO_CONNECTION, e.getMessage());
				return;
			}
			handleResponse(response);
		}
		
		protected abstract void handleResponse(JSONArray response);
	}
	
	/**
	 * For calls answered with a JSON object
	 */
	public static abstract class GeoLocalJSONObjectCallback extends GeoLocalClientCallback {
		
		@Override
		void onSuccess(String body) {
			JSONObject response;
			try {
				response = new JSONObject(body);
			} catch (JSONException e) {
				handleError(HTTPErrorResult.NO_CONNECTION, e.getMessage());
				return;
			}
			handleResponse(response);
		}
		
		protected abstract void handleResponse(JSONObject json);
	}
}
