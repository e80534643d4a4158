/*
 * Models a user who may be a friend and whose rows live in the FRIENDS table reached through the
 * WritableDatabaseHelper singleton. A Friend is built from a server JSON object, from a database
 * row, or from an id alone; save and updateByFacebookId write it back. Database errors are logged
 * and swallowed, so the methods return 0, null, false or an empty or partial list instead of
 * throwing. Equality, hashing and ordering use only _id, and broadcast sends a friend's id and
 * name to receivers registered with getBroadcastFilter.
 */
package es.valridor.vojo.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import es.valridor.vojo.VServer;
import es.valridor.vojo.db.WritableDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Friend implements Comparable<Friend> {
	
	private static final String TAG = Friend.class.getSimpleName();
	
	public static final String INTENT_BROADCAST_ACTION_FRIEND = "Friend.bc.action";	
	public static final String INTENT_BROADCAST_FRIEND_ID = "Friend.bc.ex.id";
	public static final String INTENT_BROADCAST_FRIEND_NAME = "Friend.bc.ex.name";
	
	public String _id;
	public String facebookId;
	public String name;
	public String city;
	public String country;
	public String countryCode;
	
	public boolean friend = false;
	public boolean installed = false;
	
	private String pictureURL;
	
	/**
	 * Lazily builds and caches the avatar URL from _id.
	 */
	public String avatarURL() {
		if (pictureURL == null) {
			pictureURL = avatar(_id);
		}
		return pictureURL;
	}
	
	/**
	 * Tries an update matched on userId first; when no row changes or the update throws, it
	 * inserts instead. Returns true only when the update touched at least one row or the insert
	 * returned a positive row id.
	 */
	public boolean save() {
		boolean isSaved = true;
		ContentValues values = new ContentValues();
		values.put("userId", _id);
		values.put("facebookId", facebookId);
		values.put("name", name);
		values.put("city", city);
		values.put("country", country);
		values.put("countryCode", countryCode);
		values.put("friend", friend);
		values.put("installed", installed);
		
		SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
		long n = 0;
		
		try {
			n = db.update("FRIENDS", values, "userId = ?", new String[] {_id});
		} catch (Throwable t) {
			Log.e(TAG, "Error while update");
		}
		
		if (n <= 0) {
			try {
				n = db.insertOrThrow("FRIENDS", null, values);
			} catch (Throwable t) {
				Log.e(TAG, "Friend " + name + " already in database");
			}
		}
		return n > 0 ? isSaved : (isSaved = false);
	}
	
	/**
	 * Only acts on a Friend read from the database (fromDB); otherwise returns false without
	 * touching it. Rows are matched by facebookId, and true means at least one row changed.
	 */
	public boolean updateByFacebookId() {
		boolean updated = false;
		
		if (fromDB) {
			ContentValues values = new ContentValues();
			values.put("userId", _id);
			values.put("facebookId", facebookId);
			values.put("name", name);
			values.put("city", city);
			values.put("country", country);
			values.put("countryCode", countryCode);
			values.put("friend", friend);
			values.put("installed", installed);
			
			SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
			long n = 0;
			
			try {
				n = db.update("FRIENDS", values, "facebookId = ?", new String[] {facebookId});
			} catch (Throwable t) {
				Log.e(TAG, "Error while updateByFacebookId", t);
			}
			
			updated = n > 0;
		}
		
		return updated;
	}
	
	public String getCityCountry() {
		return country;
	}
	
	public static long count(FragmentActivity activity) {
		String query = "SELECT COUNT(*) FROM FRIENDS";
		SQLiteStatement stmp = null;
		
		Cursor cursor = null;
		long n = 0;
		
		try {
			// The compiled statement is closed in finally even if the query fails; on failure the
			// count is 0.
			stmp = WritableDatabaseHelper.getInstance().getWritableDatabase().compileStatement(query);
			n = stmp.simpleQueryForLong();
		} catch (Throwable t) {
			Log.e(TAG, "Error while getById", t);
		} finally {
			if (stmp != null) {
				stmp.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return n;
	}
	
	public static List<Friend> getAll() {
		List<Friend> friends = new ArrayList<Friend>();
		// Only rows with friend > 0 are returned; an error partway through leaves the rows read so
		// far in the list.
		String query = "SELECT DISTINCT *  FROM FRIENDS WHERE friend > 0";
		
		Cursor cursor = null;
		
		try {
			cursor = WritableDatabaseHelper.getInstance().getWritableDatabase().rawQuery(query, new String[0]);
			while (cursor.moveToNext()) {
				friends.add(new Friend(cursor));
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error while getAll", t);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return friends;
	}
	
	public static Friend getByFacebookId(String facebookId) {
		String query = "SELECT DISTINCT id, userId, facebookId, name, birthday, city, country, countryCode, friend, installed FROM FRIENDS WHERE facebookId = ?";
		Cursor cursor = null;
		Friend f = null;
		
		try {
			cursor = WritableDatabaseHelper.getInstance().getWritableDatabase().rawQuery(query, new String[] {facebookId});
			// Only the first matching row is used; none gives null.
			if (cursor.moveToNext()) {
				f = new Friend(cursor);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error while getByFacebookId", t);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return f;
	}
	
	public static Friend getById(String friendId) {
		Friend f = null;
		// An empty or null id returns null without querying.
		if (TextUtils.isEmpty(friendId)) {
			return f;
		}
		
		String query = "SELECT DISTINCT id, userId, facebookId, name, city, country, countryCode, friend, installed  FROM FRIENDS WHERE userId = ?";
		Cursor cursor = null;
		
		try {
			cursor = WritableDatabaseHelper.getInstance().getWritableDatabase().rawQuery(query, new String[] {friendId});
			if (cursor.moveToNext()) {
				f =  new Friend(cursor);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error while getById", t);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return f;
	}
	
	/**
	 * A null id is sent to VServer.avatar as "0".
	 */
	public static String avatar(String _id) {
		return VServer.avatar(_id == null ? "0" : _id);
	}
	
	/**
	 * Returns the number of rows deleted, 0 on error.
	 */
	public static long remove(String friendId) {
		long n = 0;
		SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
		
		try {
			n = db.delete("FRIENDS", "userId = ?", new String[] {friendId});
		} catch (Throwable t) {
			Log.e(TAG, "Error while getById", t);
		}
		
		return n;
	}
	
	/////////////// Broadcast ////////////////

	public static void broadcast(Context c, String friendId, String friendName) {
		Intent i = new Intent(INTENT_BROADCAST_ACTION_FRIEND);
		i.putExtra(INTENT_BROADCAST_FRIEND_ID, friendId);
		i.putExtra(INTENT_BROADCAST_FRIEND_NAME, friendName);
		c.sendBroadcast(i);
	}
	
	public static IntentFilter getBroadcastFilter() {
		return new IntentFilter(INTENT_BROADCAST_ACTION_FRIEND);
	}
	
	/////////////// Contructors ////////////////

	public Friend(String _id) {
		super();
		this._id = _id;
		this.facebookId = "";
		this.name = "";
		this.installed = false;
		this.city = "";
		this.country = "";
		this.countryCode = "";
		this.friend = false;
		this.pictureURL = null;
		this.fromDB = false;
	}
	
	public Friend(JSONObject json, boolean isFriend) {
		super();
		this._id = json.optString("_id");
		this.facebookId = json.optString("facebookId");
		this.name = json.optString("name");
		// installed is true only when status is exactly 1; a missing status defaults to 0.
		this.installed = json.optInt("status", 0) == 1;
		this.city = json.optString("city", "");
		this.country = json.optString("country", "");
		this.countryCode = json.optString("countryCode", "");
		this.friend = isFriend;
		this.pictureURL = null;
		this.fromDB = false;
	}
	
	/**
	 * Set only by the cursor constructor and checked by updateByFacebookId.
	 */
	private boolean fromDB;
	
	/**
	 * Columns are found by name with getColumnIndex, so the order of columns in a SELECT does not
	 * matter; friend and installed are stored as integers and read back as > 0.
	 */
	private Friend(Cursor cursor) {
		super();
		this._id = cursor.getString(cursor.getColumnIndex("userId"));
		this.facebookId = cursor.getString(cursor.getColumnIndex("facebookId"));
		this.name = cursor.getString(cursor.getColumnIndex("name"));
		this.city = cursor.getString(cursor.getColumnIndex("city"));
		this.country = cursor.getString(cursor.getColumnIndex("country"));
		this.countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
		this.friend = cursor.getInt(cursor.getColumnIndex("friend")) > 0;
		this.installed = cursor.getInt(cursor.getColumnIndex("installed")) > 0;
		this.pictureURL = null;
		this.fromDB = true;
	}

	////////////////// Comparable ///////////////////
	
	@Override
    public int compareTo(Friend another) {
	    // Orders by _id only, matching equals and hashCode, so a Friend from JSON and one from the
	    // database with the same _id are equal and sort together.
	    return this._id.compareTo(another._id);
    }
	
	@Override
    public boolean equals(Object o) {
		if (!(o instanceof Friend)) {
			return false;
		}
		return this._id.equals(((Friend)o)._id);
    }
	
	@Override
    public int hashCode() {
	    return this._id.hashCode();
    }
	
}
