/*
 * Abstract GET of /geo/lastposition/<id> for the stored user, with no parameters. A missing body,
 * a non-zero error or an HTTP error goes to onFailedGeoNearbyRequest, with the result or null.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeoNearbyRequest extends VojoAsyncRequest {

	private String userId;
	
	public GeoNearbyRequest(Context c) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.GET, "/geo/lastposition/" + VojoPrefs.getUserId(c));
		userId = VojoPrefs.getUserId(c);
	}

	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		// none
	}

	@Override
	protected final void onSuccessfulRequest(RequestResult result) {
		// Only a reply whose error is exactly 0 takes this branch; a body without an error key
		// counts as 1 and fails.
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			List<User> users = new ArrayList<User>();
			
			// The reply's id array is read from the "oids" key.
			JSONArray uids = result.result.optJSONArray("oids");
		} else {
			onFailedGeoNearbyRequest(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedGeoNearbyRequest(null);
	}

	protected abstract void onGeoNearbyRequest(List<User> users);
	protected abstract void onFailedGeoNearbyRequest(RequestResult result);
	
}
