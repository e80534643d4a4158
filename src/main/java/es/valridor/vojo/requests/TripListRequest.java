package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.model.Way;

/**
 * Lists the trips of a user as Way objects. The reply is parsed by Way.getList and passed with the
 * constructor's user id to onTripListRequest. A server error or HTTP failure goes to
 * onFailedTripListRequest, with null for HTTP failures.
 */
public abstract class TripListRequest extends VojoAsyncRequest {
	private String userId;

	public TripListRequest(Context c, String userId) {
		super(c, FastAsyncRequest.HttpMethod.GET,"/users/"+userId+"/trips");
		this.userId = userId;
	}
	
	protected abstract void onTripListRequest(String userId,Way[] ways);
	protected abstract void onFailedTripListRequest(RequestResult result);

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			Way[] ways = Way.getList(result.result);
			// Echoes the requested user id so a caller handling several users can tell replies
			// apart.
			onTripListRequest(userId,ways);
		} else {
			onFailedTripListRequest(result);
		}

	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedTripListRequest(null);
	}
}
