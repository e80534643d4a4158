/*
 * Fetches every way with a parameterless GET to /way/all. A JSON reply whose "error" is 0 delivers
 * its "ways" array; anything else goes to the failure callback. HTTP and connection errors pass
 * null there, so subclasses cannot tell them apart.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WayListServerInfoRequest extends VojoAsyncRequest {

	public WayListServerInfoRequest(Context c) {
		super(c, FastAsyncRequest.HttpMethod.GET, "/way/all");		
	}

	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		// no data to send
	}
	
	@Override
	protected void onHTTPError(int error) {
		onFailedWaysServerInfoRequest(null);
	}
	
	protected abstract void onFailedWaysServerInfoRequest(RequestResult result);
	
	protected abstract void onWaysServerInfoRequest(JSONArray ways);

	@Override
	protected final void onSuccessfulRequest(RequestResult result) {
		// A missing "error" field counts as 1, so only an explicit 0 succeeds. A successful reply
		// without "ways" passes null to onWaysServerInfoRequest.
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			onWaysServerInfoRequest(result.result.optJSONArray("ways"));
		} else {
			onFailedWaysServerInfoRequest(result);
		}
	}
}
