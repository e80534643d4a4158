package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.model.CheckinItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one page of a user's check-ins. The offset set through setSkip is added to the parent's
 * params. On success the parsed items, the server's "lastElement" value and the user id from the
 * constructor reach onCheckinListRequest.
 */
public abstract class UserCheckinListRequest extends VojoAsyncRequest{
	private String userId;
	/**
	 * Defaults to 0, so the first page is requested unless setSkip is called before the params are
	 * filled.
	 */
	private int skip;

	public UserCheckinListRequest(Context c, String userId) {
		super(c, FastAsyncRequest.HttpMethod.GET,"/users/"+userId+"/checkins");
		this.userId = userId;
	}
	
	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		super.doFillParams(params);
		params.put("skip", skip);
	}
	
	protected abstract void onCheckinListRequest(String friendId,CheckinItem[] checkins,long count);
	protected abstract void onFailedCheckinListRequest(RequestResult result);

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			CheckinItem[] items = CheckinItem.getList(result.result);
			// Missing "lastElement" gives 0, which the callback receives as the count.
			long lastElement = result.result.optLong("lastElement", 0);
			// The constructor's user id is passed as the callback's friendId.
			onCheckinListRequest(userId,items,lastElement);
		} else {
			onFailedCheckinListRequest(result);
		}

	}

	/**
	 * Has effect only if called before the request fills its params.
	 */
	public void setSkip(int skip) {
		this.skip = skip;
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedCheckinListRequest(null);
	}
}
