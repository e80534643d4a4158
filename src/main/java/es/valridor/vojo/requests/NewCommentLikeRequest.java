/*
 * Posts a like or unlike for one comment and reports the outcome through two abstract callbacks.
 * The constructor fixes the path, writing the like flag into it as true or false, and reads the
 * user id once. doFillParams sends that id, and the server's error field then picks between
 * onSuccess and onFailed.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Comment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for liking or unliking comments
 */
public abstract class NewCommentLikeRequest extends VojoRegisteredRequest {

	private Comment comment;
	private boolean like;
	private String userId;

	public NewCommentLikeRequest(final Context c, final Comment comment, final boolean like) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.POST, "/comment/" + to24(comment.id) + "/like/" + (like ? "true" : "false"));
		this.comment = comment;
		this.like = like;
		this.userId = VojoPrefs.getUserId(c);
	}

	@Override
	protected void doFillParams(final JSONObject params) throws JSONException {
		params.put("userId", this.userId);
	}

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		// A missing error field defaults to 1, so only an explicit 0 counts as success.
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			onSuccess(this.comment, this.like);
		} else {
			onFailed(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailed(null);
	}

	protected abstract void onSuccess(Comment comment, boolean like);

	protected abstract void onFailed(RequestResult result);

}
