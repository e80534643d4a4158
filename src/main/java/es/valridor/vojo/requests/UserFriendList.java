package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Friend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Fetches a user's friend list and builds a Friend for each entry. When the requested user is the
 * one stored in preferences, each friend is also marked as a friend and saved. After onSuccess the
 * friend list is flagged as read.
 */
public abstract class UserFriendList extends VojoAsyncRequest {
	private boolean isOwner;

	/**
	 * Uses the stored user id, so the list is always treated as the owner's own.
	 */
	public UserFriendList(Context c) throws NoUserIdException {
		this(c,VojoPrefs.getUserId(c));
	}
	
	public UserFriendList(Context c, String userId) {
		super(c, FastAsyncRequest.HttpMethod.GET,"/users/"+userId+"/friends");
		// A null id never counts as the owner, so nothing is saved for it.
		if (userId!=null&&userId.equals(VojoPrefs.getUserId(c))){
			isOwner = true;
		}
	}
	
	protected abstract void onSuccess(List<Friend> friends);
	protected abstract void onFailed(RequestResult result);

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null
				&& result.result.optInt("error", 1) == 0) {
			List<Friend> friends = new ArrayList<Friend>();
			JSONArray jarray = result.result.optJSONArray("friends");
			// A missing "friends" array yields an empty list, and success is still reported.
			if (jarray!=null){
				for (int i=0;i<jarray.length();i++){
					Friend f = new Friend(jarray.optJSONObject(i),true);
					friends.add(f);
					if (isOwner){
						f.friend = true;
						f.save();
					}
				}
			}
			onSuccess(friends);
			if (isOwner){
				// Set only after onSuccess returns, so the callback still sees the flag's earlier
				// value.
				VojoPrefs.setFriendListReaded(c, true);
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
