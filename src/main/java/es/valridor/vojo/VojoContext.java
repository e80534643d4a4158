/*
 * Holds the current user and answers questions about it, returning empty strings, false or "0"
 * when no user is set.
 */
package es.valridor.vojo;

import android.text.TextUtils;

import es.valridor.vojo.model.User;

/**
 * Vojo context, holds the current user
 */
public class VojoContext {
	public User user;

	public VojoContext() {
	}

	public String getUserName() {
		return user == null ? "" : user.name;
	}

	public boolean isRegistered() {
		return user == null ? false : user.registered;
	}

	public boolean isPreLogged() {
		return user != null && user._id != null;
	}

	public String getCountryCode() {
		return user == null ? "" : user.countryCode;
	}

	public String getCountry() {
		return user == null ? "" : user.country;
	}
	public String getCity() {
		return user == null ? "" : user.city;
	}
	
	public String getAvatar() {
		return user == null ? "" :user.getPicture();
	}

	public boolean isOwner(String userId) {
		// Ownership needs a registered user whose id equals userId.
		return user != null && user.registered ? user._id.equals(userId) : false;
	}

	public boolean isFakeRegitered() {
		return user != null && (user.registered || user.fakeRegistered);
	}

	public String getId() {
		// A missing user and an empty id both give "0".
		String id = user == null ? "0" : user._id;
		return TextUtils.isEmpty(id) ? "0" : id;
	}
}
