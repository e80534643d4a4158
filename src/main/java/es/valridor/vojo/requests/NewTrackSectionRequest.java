/*
 * Uploads the statistics of one track section as a stage of a trip. The trip id comes from the
 * section itself and goes into the path alongside the user id. doFillParams adds the parent's
 * params, then copies each metric field under its own key. Success hands the same section back to
 * onSuccess, and failures go to onFail.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.TrackSection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NewTrackSectionRequest extends VojoRegisteredRequest {
	
	private TrackSection ts;
	
	public NewTrackSectionRequest(final Context c, final TrackSection ts) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.POST, "/users/" + VojoPrefs.getUserId(c) + "/trip/" + ts.tripId + "/stage");
		
		this.ts = ts;
	}

	@Override
	protected void doFillParams(final JSONObject params) throws JSONException {
		// The parent's params go in first, so keys set below replace any same-named ones from it.
		super.doFillParams(params);
		
		params.put("stage",       ts.stageId);
		params.put("distance",    ts.distance);
		params.put("time",        ts.time);
		params.put("rise",        ts.rise);
		params.put("descend",     ts.descend);
		params.put("speed",       ts.speed);
		params.put("maxrise",     ts.maxrise);
		params.put("mindescend",  ts.mindescend);
		params.put("maxspeed",    ts.maxspeed);
	}
	
	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			onSuccess(this.ts);
		} else {
			onFail(result);
		}
	}
	
	@Override
	protected void onHTTPError(int errorCode) {
		onFail(null);
	}
	
	protected abstract void onSuccess(TrackSection ts);
	
	protected abstract void onFail(RequestResult result);

}
