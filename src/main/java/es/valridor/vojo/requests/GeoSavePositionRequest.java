/*
 * Abstract POST of a Location to /geo/<id>/position for the stored user. On a reply with error 0
 * it saves the location locally as the last one, then calls onGeoSavePositionRequest. Otherwise
 * onFailedGeoSavePositionRequest gets the result, or null on an HTTP error.
 */
package es.valridor.vojo.requests;

import android.content.Context;
import android.location.Location;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeoSavePositionRequest extends VojoAsyncRequest {
	
	private String userId;
	private Location l;
	
	public GeoSavePositionRequest(Context c, Location l) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.POST, "/geo/" + VojoPrefs.getUserId(c) + "/position");
		this.l = l;
		userId = VojoPrefs.getUserId(c);
	}

	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		// A null location sends an empty body, and a successful reply then passes that null to
		// saveLastLocation and to the callback.
		if (l != null) {
			// Values are sent as the Location holds them; Location reports an unset accuracy,
			// speed or bearing as 0.
			params.put("lat", l.getLatitude());
			params.put("lng", l.getLongitude());
			params.put("public", false); // always false
			params.put("accuracy", l.getAccuracy());
			params.put("speed", l.getSpeed());
			params.put("altitude", l.getAltitude());
			params.put("bearing", l.getBearing());
		}
	}

	@Override
	protected final void onSuccessfulRequest(RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			// The location is saved before the subclass callback runs.
			VojoPrefs.saveLastLocation(c, l);
			onGeoSavePositionRequest(l);
		} else {
			onFailedGeoSavePositionRequest(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedGeoSavePositionRequest(null);
	}

	protected abstract void onGeoSavePositionRequest(Location l);
	protected abstract void onFailedGeoSavePositionRequest(RequestResult result);

}
