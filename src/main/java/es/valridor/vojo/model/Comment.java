/*
 * Holds one comment, built from a JSON object or from text typed locally, and reads the comment
 * list from a server result's "comments" array. broadcast announces that a comment was sent for a
 * point of interest, passing only its id, to receivers registered with getBroadcastFilter. The
 * author's avatar URL is derived from the from field through Friend.avatar and cached.
 */
package es.valridor.vojo.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import es.valridor.vojo.VojoUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment {

	// ---------- Broadcast ----------
	private static final String INTENT_BROADCAST_ACTION_COMMENT_SENT = "Comment.bc.action";
	public static final String INTENT_BROADCAST_EXTRA_POI_ID = "Comment.bc.ex.poiid";
	
	private static final Comment[] EMPTY_ITEMS = new Comment[0];
	
	// Comment
	public String id;
	public String from;
	public String title;
	public String text;
	public String userName;
	public long time;
	public int nlikes;
	public boolean userlikes;
	
	private String pictureURL;
	
	/**
	 * Builds the avatar URL from the author id on first call and caches it; a null author becomes
	 * id "0" inside Friend.avatar.
	 */
	public String getUserPicture() {
		if (pictureURL == null) {
			pictureURL = Friend.avatar(from);
		}
		return pictureURL;
	}
	
	/**
	 * Copies id, author, title, text, user name and time from c; nlikes and userlikes keep their
	 * current values.
	 */
	public void update(Comment c) {
		this.id = c.id;
		this.from = c.from;
		this.title = c.title;
		this.text = c.text;
		this.userName = c.userName;
		this.time = c.time;
	}
	
	public static void broadcast(Context c, String poiId) {
		Intent i = new Intent(INTENT_BROADCAST_ACTION_COMMENT_SENT);
		i.putExtra(INTENT_BROADCAST_EXTRA_POI_ID, poiId);
		c.sendBroadcast(i);
	}
	
	public static IntentFilter getBroadcastFilter() {
		return new IntentFilter(INTENT_BROADCAST_ACTION_COMMENT_SENT);
	}
	
	public Comment(JSONObject jsonObject) {
		this.id = jsonObject.optString("_id");
		this.from = jsonObject.optString("from");
		this.title = jsonObject.optString("title");
		this.text = jsonObject.optString("text");
		this.userName = jsonObject.optString("userName");
		this.nlikes = jsonObject.optInt("nlikes");
		this.userlikes = jsonObject.optBoolean("ulikes");
		// The server date string is parsed by VojoUtil.mongoDateFormater and kept only as epoch
		// milliseconds.
		Date dt = VojoUtil.mongoDateFormater(jsonObject.optString("date"));
		this.time = dt.getTime();
	}
	
	/**
	 * Used for a comment written on the device: time is now, title empty, and id and author stay
	 * null.
	 */
	public Comment(String text) {
		this.text = text;
		this.title = "";
		this.time = System.currentTimeMillis();
	}
	
	public static Comment[] getList(JSONObject result) {
		Comment[] items;
		JSONArray array = result.optJSONArray("comments");
	    if (array == null) {
	    	items = EMPTY_ITEMS;
	    } else {
	    	items = new Comment[array.length()];
	    	JSONObject json;
	    	for (int i = 0; i < array.length(); i++) {
	    		json = array.optJSONObject(i);
	    		items[i] = new Comment(json);
	    	}
	    }
	    return items;
	}
	
}
