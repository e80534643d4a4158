/*
 * POSTs a login to /users/login with name, email, facebookId, city and country. A reply with error
 * 0 is turned into a User built from the returned user object and marked as registered. Both
 * success and every failure path end in hooks that do nothing here, onUserLoggedIn and
 * onFailedToLogin, for a subclass to override.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserRequest extends VojoAsyncRequest {
	private String name;
	private String email;
	private String facebookId;
	/**
	 * city and country stay empty unless the home town splits into exactly two parts.
	 */
	private String city = "";
	private String country = "";
	
	public LoginUserRequest(Context c, 
			String facebookId,
			String name,
			String email,
			String homeTown) {
		super(c, FastAsyncRequest.HttpMethod.POST, "/users/login");
		this.facebookId = facebookId;
		this.name = name;
		this.email = email;
		if (homeTown != null) {
			// Eg. "Murcia, Spain"
			String[] homeTownsplit = homeTown.split(",");
			// Only a value with exactly one comma is used, e.g. "Town, Land" gives city "Town" and
			// country "Land", while "A, B, C" or "A" leaves both empty.
			if (homeTownsplit.length == 2) {
				this.city = homeTownsplit[0].trim();
				this.country = homeTownsplit[1].trim();
			}
		}
	}
	
	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		params.put("name", name);
		params.put("email", email);
		params.put("facebookId", facebookId);
		params.put("city", city);
		params.put("country", country);
	}

	@Override
	protected void onSuccessfulRequest(RequestResult result) {
		if (result != null && result.result != null 
				&& result.result.optInt("error", 1) == 0) {
			
			// Missing string fields come back as empty strings, and a missing status as 0.
			JSONObject userJson = result.result.optJSONObject("user");
			String n = userJson.optString("name");
			String c = userJson.optString("city");
			String p = userJson.optString("country");
			String cc = userJson.optString("countryCode");
			String e = userJson.optString("email");
			String f = userJson.optString("facebookId");
			int s = userJson.optInt("status");
			// The creation and lastDate strings are parsed by VojoUtil.mongoDateFormater and kept
			// as epoch milliseconds.
			long cr = VojoUtil.mongoDateFormater(userJson.optString("creation")).getTime();
			long d = VojoUtil.mongoDateFormater(userJson.optString("lastDate")).getTime();
			String oid = userJson.optString("_id");
			
			// The User constructor takes id, name, email, facebookId, city, country, country code,
			// status, creation and lastDate, in that order, which differs from the order the
			// fields are read above.
			User user = new User(oid, n, e, f, c, p, cc, s, cr, d);
			user.registered = true;
			onUserLoggedIn(user);
		} else {
			// A null result, a missing body or a non-zero error all end here, as do HTTP errors.
			onFailedToLogin();
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedToLogin();
	}
	
	protected void onUserLoggedIn(User user) {
		
	}

	protected void onFailedToLogin() {
		
	}
}
