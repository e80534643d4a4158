/*
 * Fetches the stages of one way with a GET to /way/{wayId}/stages. The id is concatenated as
 * given, so "abc" yields /way/abc/stages. A reply with "error" 0 yields its "stages" array; other
 * replies and all HTTP errors reach onFail, the latter with null.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WayStagesServerInfoRequest extends VojoAsyncRequest {

	public WayStagesServerInfoRequest(Context c, String wayId) {
		super(c, FastAsyncRequest.HttpMethod.GET, "/way/" + wayId + "/stages");
	}

	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		// no data to send
	}
	
	@Override
	protected void onHTTPError(int error) {
		onFail(null);
	}
	
	protected abstract void onFail(RequestResult result);
	
	protected abstract void onSuccess(JSONArray stages);

	@Override
	protected final void onSuccessfulRequest(RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			// A missing "error" counts as failure. A missing "stages" array reaches onSuccess as
			// null.
			onSuccess(result.result.optJSONArray("stages"));
		} else {
			onFail(result);
		}
	}
}
