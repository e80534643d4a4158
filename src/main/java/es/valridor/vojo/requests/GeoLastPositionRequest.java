/*
 * Abstract GET of the stored user's last position from /geo/lastposition/<id>, sending no
 * parameters. A reply without a body or with a non-zero error goes to
 * onFailedGeoLastPositionRequest, as does any HTTP error, with a null result.
 */
package es.valridor.vojo.requests;

import android.content.Context;
import android.location.Location;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeoLastPositionRequest extends VojoAsyncRequest {

	private String userId;
	
	public GeoLastPositionRequest(Context c) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.GET, "/geo/lastposition/" + VojoPrefs.getUserId(c));
		// userId holds the same id that was put into the path.
		userId = VojoPrefs.getUserId(c);
	}

	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		// none
	}

	@Override
	protected final void onSuccessfulRequest(RequestResult result) {
		// optInt defaults to 1, so a body without an error key counts as a failure.
		if (result.result == null || result.result.optInt("error", 1) != 0) {
			onFailedGeoLastPositionRequest(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedGeoLastPositionRequest(null);
	}

	protected abstract void onGeoLastPositionRequest(Location l);
	protected abstract void onFailedGeoLastPositionRequest(RequestResult result);
}
