package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.model.TrackSection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the track sections of a user and hands them, along with the user id from the
 * constructor, to onSuccess. An "all" flag adds the "all" param; otherwise the request carries no
 * params of its own.
 */
public abstract class TracksRequest extends VojoAsyncRequest {

	private String userId;
	private boolean all;

	public TracksRequest(Context c, String userId, boolean all) {
		super(c, FastAsyncRequest.HttpMethod.GET,"/users/"+userId+"/tracks");
		this.userId = userId;
		this.all = all;
	}
	
	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		// When false the key is left out entirely instead of sent as false.
		if (all){
			params.put("all", all);
		}
	}

	protected abstract void onSuccess(String userId, TrackSection[] list);
	protected abstract void onFailed(RequestResult result);

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			TrackSection[] tracks = TrackSection.getList(result.result);
			// The user id comes from the constructor, not the reply, so callers can match answers
			// to requests.
			onSuccess(userId,tracks);
		} else {
			onFailed(result);
		}

	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailed(null);
	}

}
