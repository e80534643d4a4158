package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;

/**
 * Fetches a user's summary counts: trips, distance, images and friends. The four values reach
 * onUserSummaryRequest together with the user id from the constructor.
 */
public abstract class UserSummaryRequest extends VojoAsyncRequest {
	private String userId;

	public UserSummaryRequest(Context c, String userId) {
		super(c, FastAsyncRequest.HttpMethod.GET,"/users/"+userId+"/summary");
		this.userId = userId;
	}
	
	protected abstract void onUserSummaryRequest(String userId,int trips,long distance,long images,long friends);
	protected abstract void onFailedUserSumaryRequest(RequestResult result);

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			// Each count falls back to 0 when missing, so a partial reply still reports success.
			// Trips is read as an int, the others as longs.
			int trips = result.result.optInt("trips",0);
			long distance = result.result.optLong("distance",0);
			long images = result.result.optLong("images",0);
			long friends = result.result.optLong("friends",0);
			// The user id comes from the constructor, not the reply.
			onUserSummaryRequest(userId,trips,distance,images,friends);
		} else {
			onFailedUserSumaryRequest(result);
		}

	}
	
	@Override
	protected void onHTTPError(int errorCode) {
		onFailedUserSumaryRequest(null);
	}
}
