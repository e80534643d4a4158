/*
 * Likes or dislikes a point of interest, choosing the /like or /dislike path from the flag and
 * sending the user id read at construction. A successful reply refreshes the POI from the server's
 * poi object, broadcasts the change through Like, then calls onSuccessfulLikeRequest. Any other
 * outcome calls onFailedLikeRequest.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Like;
import es.valridor.vojo.model.PointOfInterest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for dis/liking POIs
 *
 */
public abstract class NewPoiLikeRequest extends VojoRegisteredRequest {

	private PointOfInterest poi;
	private boolean like;
	private String userId;

	public NewPoiLikeRequest(final Context c, final PointOfInterest poi, final boolean like) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.POST, "/poi/" + to24(poi.id) + (like ? "/like" : "/dislike"));
		this.poi = poi;
		this.like = like;
		this.userId = VojoPrefs.getUserId(c);
	}

	@Override
	protected void doFillParams(final JSONObject params) throws JSONException {
		params.put("userId", this.userId);
	}

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			JSONObject jpoi = result.result.optJSONObject("poi");
			// The POI is updated and the broadcast sent before the subclass callback, so listeners
			// and the callback both see the server's state.
			poi.updateServerInfo(jpoi);

			Like.broadcastPoi(c, poi.id, like);
			onSuccessfulLikeRequest(this.poi, this.like);
		} else {
			onFailedLikeRequest(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedLikeRequest(null);
	}

	protected abstract void onSuccessfulLikeRequest(PointOfInterest poi, boolean like);

	protected abstract void onFailedLikeRequest(RequestResult result);

}
