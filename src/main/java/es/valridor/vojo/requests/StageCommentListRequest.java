package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.model.Comment;
import es.valridor.vojo.model.Stage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one page of comments for a stage. setSkip sets the offset sent with the parent's params.
 * On success the parsed comments and the server's "lastElement" value reach
 * onStageCommentsRequest, and any other outcome reaches onFailedStageCommentsRequest.
 */
public abstract class StageCommentListRequest extends VojoAsyncRequest{
	/**
	 * Defaults to 0, so without setSkip the first page is requested.
	 */
	private int skip;

	public StageCommentListRequest(Context c, Stage stage) {
		super(c, FastAsyncRequest.HttpMethod.GET,"/stage/"+to24(stage._id)+"/comments");
	}

	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		super.doFillParams(params);
		params.put("skip", skip);
	}
	
	protected abstract void onStageCommentsRequest(Comment[] comments,long count);
	protected abstract void onFailedStageCommentsRequest(RequestResult result);

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			Comment[] items = Comment.getList(result.result);
			// Defaults to 0 when absent and is passed to the callback as the count.
			long lastElement = result.result.optLong("lastElement", 0);
			onStageCommentsRequest(items,lastElement);
		} else {
			onFailedStageCommentsRequest(result);
		}

	}

	/**
	 * Must be called before the request fills its params to take effect.
	 */
	public void setSkip(int skip) {
		this.skip = skip;
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedStageCommentsRequest(null);
	}
}
