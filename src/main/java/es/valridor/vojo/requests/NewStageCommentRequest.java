/*
 * Posts a titled comment on a stage, built like the POI comment request but keyed on the stage's
 * _id. The user id goes out as from along with the comment's title and text. A successful reply's
 * comment object becomes the Comment handed to onSuccessfulComment together with the stage.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Comment;
import es.valridor.vojo.model.Stage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for commenting stages
 *
 */
public abstract class NewStageCommentRequest extends VojoRegisteredRequest {

	private Stage stage;
	private Comment comment;

	public NewStageCommentRequest(final Context c, final Stage stage, final Comment comment) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.POST, "/stage/" + to24(stage._id) + "/comment");

		this.stage   = stage;
		this.comment = comment;
	}

	@Override
	protected void doFillParams(final JSONObject params) throws JSONException {
		// The user id is read from preferences when params are filled, not stored at construction.
		params.put("from",     VojoPrefs.getUserId(c));

		params.put("title", this.comment.title);
		params.put("text",  this.comment.text);

	}

	@Override
	protected void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			Comment newComment = null;
			final JSONObject obj = result.result.optJSONObject("comment");
			// A reply without a comment object still succeeds, passing a null comment.
			if(obj != null){
				newComment = new Comment(obj);
			}
			onSuccessfulComment(newComment, this.stage);
		} else {
			onFailedComment(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedComment(null);
	}

	protected abstract void onSuccessfulComment(final Comment newComment, Stage stage);

	protected abstract void onFailedComment(RequestResult result);
}
