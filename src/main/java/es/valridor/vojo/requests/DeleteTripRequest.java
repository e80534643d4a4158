/*
 * Abstract DELETE of one trip of the stored user. The reply goes to onSuccess with the trip id and
 * the server's deleted flag, or to onFailed.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;

public abstract class DeleteTripRequest extends VojoRegisteredRequest {

	private String trip;
	
	public DeleteTripRequest(Context c, String trip) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.DELETE, "/users/" + VojoPrefs.getUserId(c) + "/trip/" + trip);
		this.trip = trip;
	}

	@Override
	protected final void onSuccessfulRequest(RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			// deleted defaults to false when the key is missing, so onSuccess can report a call
			// that succeeded but deleted nothing.
			onSuccess(trip, result.result.optBoolean("deleted", false));
		} else {
			onFailed(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		// HTTP errors reach onFailed with a null result.
		onFailed(null);
	}

	protected abstract void onSuccess(String trip, boolean deleted);
	protected abstract void onFailed(RequestResult result);

}
