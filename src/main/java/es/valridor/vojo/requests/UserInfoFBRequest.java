package es.valridor.vojo.requests;

import android.content.Context;

/**
 * Looks up a user by Facebook id by prefixing "fb" to it.
 */
public abstract class UserInfoFBRequest extends UserInfoRequest {
	
	public UserInfoFBRequest(Context c, String facebookId) {
		super(c, "fb"+facebookId);
	}

}
