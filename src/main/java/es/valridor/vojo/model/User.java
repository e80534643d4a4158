/*
 * Holds a user's profile fields, as given to the constructor, and resolves the avatar picture
 * address lazily from the user id.
 */
package es.valridor.vojo.model;

public class User {

	public String _id;
	public String name;
	public String email;
	public String city;
	public String country;
	public String countryCode;
	public int status;
	public long creation;
	public long lastDate;
	private String pictureURL;
	public boolean registered = false;
	public boolean fakeRegistered = false;

	public User(String _id, String name, String email, String facebookId, 
			String city, String country,
			String countryCode, int status, long creation, long lastDate) {
		this._id = _id;
		this.name = name;
		this.email = email;
		this.city = city;
		this.country = country;
		this.countryCode = countryCode;
		this.facebookId = facebookId;
		this.status = status;
		this.creation = creation;
		this.lastDate = lastDate;
	}

	public String facebookId;

	/**
	 * The value from Friend.avatar is cached on the first call; a null result is not cached, so
	 * that call is repeated.
	 */
	public String getPicture() {
		if (pictureURL == null) {
			pictureURL = Friend.avatar(this._id);
		}
		return pictureURL;
	}
}
