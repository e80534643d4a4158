/*
 * Fetches one page of a point of interest's comments. Unlike the posting requests, it needs no
 * registered user: the user id is sent only when preferences hold a non-empty one. setSkip sets
 * the offset before the request runs, and the reply yields a Comment array plus a lastElement
 * value.
 */
package es.valridor.vojo.requests;

import android.content.Context;
import android.text.TextUtils;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Comment;
import es.valridor.vojo.model.PointOfInterest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for listing the comments of a POI
 *
 */
public abstract class PoiCommentListRequest extends VojoAsyncRequest {

	/**
	 * The offset sent as skip; it stays 0, the first page, unless setSkip is called before params
	 * are filled.
	 */
	private int skip;
	private String userId;

	public PoiCommentListRequest(final Context c, final PointOfInterest poi) {
		super(c, FastAsyncRequest.HttpMethod.GET, "/poi/" + to24(poi.id) + "/comments");

		this.userId = VojoPrefs.getUserId(c);
	}

	@Override
	protected void doFillParams(final JSONObject params) throws JSONException {
		super.doFillParams(params);

		params.put("skip", skip);
		if (!TextUtils.isEmpty(this.userId)) {
			params.put("userId", this.userId);
		}
	}

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			Comment[] items = Comment.getList(result.result);
			// Falls back to 0 when the reply has no lastElement.
			long lastElement = result.result.optLong("lastElement", 0);
			onPoiCommentsRequest(items, lastElement);
		} else {
			onFailedPoiCommentsRequest(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedPoiCommentsRequest(null);
	}

	protected abstract void onPoiCommentsRequest(Comment[] items, long lastElement);

	protected abstract void onFailedPoiCommentsRequest(RequestResult result);

	public void setSkip(int skip) {
		this.skip = skip;
	}

}
