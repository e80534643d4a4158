/*
 * Likes or dislikes a stage along a given way, posting the user id and way id to a like or dislike
 * path. A successful reply updates the stage, broadcasts the new like state and then calls
 * onSuccessfulLikeRequest, which receives only the stage, not the flag.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Like;
import es.valridor.vojo.model.Stage;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NewStageLikeRequest extends VojoRegisteredRequest {

	private Stage stage;
	private String way;
	private boolean like;
	private String userId;

	public NewStageLikeRequest(final Context c, final Stage stage, final String wayId, final boolean like) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.POST, "/stage/" + to24(stage._id) + "/" + (like ? "like" : "dislike") );
		this.stage     = stage;
		// Sent in the body as wayId; it is not part of the path.
		this.way       = wayId;
		this.like      = like;
		this.userId    = VojoPrefs.getUserId(c);

	}

	@Override
	protected void doFillParams(final JSONObject params) throws JSONException {
		params.put("userId", this.userId);
		params.put("wayId", this.way);
	}

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {

			// The whole response object is passed here, whereas the POI like request passes only
			// its poi child object.
			stage.updateServerInfo(result.result);
			Like.broadcastStage(c, stage._id, like);
			onSuccessfulLikeRequest(this.stage);
		} else {
			onFailedLikeRequest(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedLikeRequest(null);
	}

	protected abstract void onSuccessfulLikeRequest(Stage stage);

	protected abstract void onFailedLikeRequest(RequestResult result);

}
