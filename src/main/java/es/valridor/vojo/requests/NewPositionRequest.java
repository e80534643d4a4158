/*
 * Reports the user's position and visibility to a path built from the stored user id. doFillParams
 * sends lat, lng and visible; the reply's error field selects onSuccess or onFailed, and HTTP
 * errors go to onFailed with null.
 */
package es.valridor.vojo.requests;

import android.content.Context;
import android.location.Location;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NewPositionRequest extends VojoRegisteredRequest {

	private Location l;
	private boolean visible;

	public NewPositionRequest(final Context c, final Location l, final boolean visible) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.POST, "/users/" + VojoPrefs.getUserId(c) + "/position");

		this.l = l;
		this.visible = visible;
	}

	@Override
	protected void doFillParams(final JSONObject params) throws JSONException {
		// The location must be non-null here, since both coordinates are read from it without a
		// check.
		params.put("lat", this.l.getLatitude());
		params.put("lng", this.l.getLongitude());
		params.put("visible", this.visible);
	}

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			onSuccess();
		} else {
			onFailed(result);
		}

	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailed(null);
	}

	protected abstract void onSuccess();

	protected abstract void onFailed(RequestResult result);
}
