package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.model.Stage;

/**
 * Lists the stages of one trip of a user. The trip id is used only to build the URL and is not
 * stored. The trip id given to the callback is read back from the reply's "trip" field instead.
 */
public abstract class TripStageListRequest extends VojoAsyncRequest {
	private String userId;

	public TripStageListRequest(Context c, String userId,String tripId) {
		super(c, FastAsyncRequest.HttpMethod.GET,"/users/"+userId+"/trip/"+tripId+"/stages");
		this.userId = userId;
	}
	
	protected abstract void onTripStageListRequest(String userId,String tripId,Stage[] stages);
	protected abstract void onFailedTripStageListRequest(RequestResult result);

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			// Taken from the reply; org.json's optString yields an empty string when the key is
			// missing.
			String trip = result.result.optString("trip");
			Stage[] stages = Stage.getList(result.result);
			onTripStageListRequest(userId,trip,stages);
		} else {
			// A server error passes the reply; an HTTP error below passes null.
			onFailedTripStageListRequest(result);
		}

	}
	
	@Override
	protected void onHTTPError(int errorCode) {
		onFailedTripStageListRequest(null);
	}
}
