package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Stage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshes one stage from the server. The user id is captured at construction and sent as a
 * param. On success the whole reply object goes to Stage.updateServerInfo on the held stage, and
 * that same instance is passed to onStageRequest.
 */
public abstract class StageRequest extends VojoAsyncRequest {
	private String userId;
	private Stage stage;

	public StageRequest(Context c, Stage stage) {
		super(c, FastAsyncRequest.HttpMethod.GET,"/stage/"+to24(stage._id));
		this.stage = stage;
		// Read once here, so a later change to the stored user id does not affect this request.
		userId = VojoPrefs.getUserId(c);
	}
	
	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		params.put("userId", userId);
	}

	protected abstract void onStageRequest(Stage stage);
	protected abstract void onFailedStageRequest(RequestResult result);

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null
				&& result.result.optInt("error", 1) == 0) {
			// The top-level reply is passed, not a nested key, so stage fields are expected at the
			// root of the response.
			stage.updateServerInfo(result.result);
			onStageRequest(stage);
		} else {
			onFailedStageRequest(result);
		}

	}
	
	@Override
	protected void onHTTPError(int errorCode) {
		onFailedStageRequest(null);
	}
}
