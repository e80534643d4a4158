/*
 * Follows or unfollows another user, with the action and the friend's id in the path. On success a
 * Friend is built from the reply's user object only when following; unfollowing reports a null
 * Friend to onSuccess.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Friend;

import org.json.JSONObject;

/**
 * Request for the user follow action
 *
 */
public abstract class NewUserFollowRequest extends VojoRegisteredRequest {

	private boolean follow;

	public NewUserFollowRequest(final Context c, final String friendId, final boolean follow) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.POST, "/users/" + VojoPrefs.getUserId(c) + (follow ? "/follow/" : "/unfollow/") + friendId);
		this.follow = follow;
	}

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			Friend f = null;
			// An unfollow reply is not parsed at all; the follow flag is passed on so the callback
			// can tell the two cases apart.
			if (this.follow) {
					JSONObject json = result.result.optJSONObject("user");
					f = new Friend(json, false);

			}
			onSuccess(f, this.follow);
		} else {
			onFailed(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailed(null);
	}

	protected abstract void onSuccess(Friend f, boolean follow);

	protected abstract void onFailed(RequestResult result);
}
