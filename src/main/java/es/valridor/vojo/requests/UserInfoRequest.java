package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.model.Friend;

import org.json.JSONObject;

/**
 * Fetches one user's profile and passes it to onSuccess as a Friend built with a false flag.
 */
public abstract class UserInfoRequest extends VojoAsyncRequest {
	public String userId;

	public UserInfoRequest(Context c, String userId) {
		super(c, FastAsyncRequest.HttpMethod.GET,"/users/"+userId);
	}
	
	protected abstract void onSuccess(Friend friend);
	protected abstract void onFailed(RequestResult result);

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			JSONObject json = result.result.optJSONObject("user");
			// A reply with "error" 0 but no "user" object is still reported as a failure.
			if (json!=null){
				// The false flag differs from the true used for friend lists.
				onSuccess(new Friend(json,false));
			}else{
				onFailed(result);
			}
		} else {
			onFailed(result);
		}

	}
	
	@Override
	protected void onHTTPError(int errorCode) {
		onFailed(null);
	}
}
