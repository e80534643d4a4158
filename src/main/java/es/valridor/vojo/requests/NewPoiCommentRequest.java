/*
 * Posts a titled comment on a point of interest, sending the current user id as from along with
 * the comment's title and text. On success the server's comment object, if present, becomes a new
 * Comment that is handed with the POI to onSuccessfulComment. Otherwise, and on HTTP errors,
 * onFailedComment runs.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Comment;
import es.valridor.vojo.model.PointOfInterest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for commenting POIs
 *
 */
public abstract class NewPoiCommentRequest extends VojoRegisteredRequest {

	private PointOfInterest poi;
	private Comment comment;

	public NewPoiCommentRequest(final Context c, final PointOfInterest poi, final Comment comment) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.POST, "/poi/" + to24(poi.id) + "/comment");
		this.poi = poi;
		this.comment = comment;
	}

	@Override
	protected void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			// Stays null when the response has no comment object; the call still counts as a
			// success.
			Comment newComment = null;
			final JSONObject obj = result.result.optJSONObject("comment");
			if (obj != null) {
				newComment = new Comment(obj);
			}
			onSuccessfulComment(newComment, poi);
		} else {
			onFailedComment(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		// No RequestResult exists for an HTTP error, so the failure callback gets null.
		onFailedComment(null);
	}

	@Override
	protected void doFillParams(final JSONObject params) throws JSONException {
		params.put("from", VojoPrefs.getUserId(c));

		params.put("title", this.comment.title);
		params.put("text",  this.comment.text);

	}

	protected abstract void onSuccessfulComment(final Comment newComment, PointOfInterest poi);

	protected abstract void onFailedComment(RequestResult result);
}
