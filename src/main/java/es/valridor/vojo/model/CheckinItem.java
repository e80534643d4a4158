/*
 * Holds one check-in, which can be built from a JSON object, a list of them can be read from a
 * server result's "checkins" array, and items can be passed between components as a Parcelable.
 * broadcast sends a check-in to receivers registered with getBroadcastFilter, which read it back
 * from the INTENT_BROADCAST_EXTRA_CHECKIN extra. The picture URL is built from the image field on
 * first request and cached.
 */
package es.valridor.vojo.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import es.valridor.vojo.VServer;
import es.valridor.vojo.VojoUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckinItem implements Parcelable {

	// ---------- Broadcast ----------
	private static final String INTENT_BROADCAST_ACTION_CHECKIN_SENT = "Checkin.bc.action";
	public static final String INTENT_BROADCAST_EXTRA_CHECKIN = "Checkin.bc.ex.msg";
	
	/**
	 * Shared zero-length result for getList and toMyObjects, so callers get an empty array rather
	 * than null.
	 */
	private static final CheckinItem[] EMPTY_ARRAY = new CheckinItem[0];
	
	public static final Parcelable.Creator<CheckinItem> CREATOR = new Parcelable.Creator<CheckinItem>() {
			@Override
            public CheckinItem createFromParcel(Parcel in) {
	            return new CheckinItem(in);
            }

            @Override
            public CheckinItem[] newArray(int size) {
	            return new CheckinItem[size];
            }
		};
	
	// ---------- CheckinItem ----------
	public String _id;
	public String poiId;
	public String text;
	public String image;
	public String from;
	public String promoId;
	public Date date;
	public boolean clickable = true;
	
	public boolean isPromo = false;

	/**
	 * Cache for getPictureURL; stays null while image is empty.
	 */
	private String pictureURL;
	
	/**
	 * Builds the URL through VServer.staticFile once and reuses it; with an empty or null image it
	 * returns null and tries again on the next call.
	 */
	public String getPictureURL() {
		if (pictureURL == null && !TextUtils.isEmpty(image)) {
			pictureURL = VServer.staticFile(image);
		}
		return pictureURL;
	}
	
	public static void broadcast(Context c, CheckinItem checkin) {
		Intent i = new Intent(INTENT_BROADCAST_ACTION_CHECKIN_SENT);
		i.putExtra(INTENT_BROADCAST_EXTRA_CHECKIN, checkin);
		c.sendBroadcast(i);
	}
	
	public static IntentFilter getBroadcastFilter() {
		return new IntentFilter(INTENT_BROADCAST_ACTION_CHECKIN_SENT);
	}
	
	/**
	 * A null json leaves every field null and clickable true; missing keys become empty strings
	 * through optString.
	 */
	public CheckinItem(JSONObject json) {
		if (json != null) {
			this._id = json.optString("_id");
			this.poiId = json.optString("poiId");
			this.text= json.optString("text");
			this.image = json.optString("image");
			this.from = json.optString("from");
			this.promoId = json.optString("promo");
			this.date = VojoUtil.mongoDateFormater(json.optString("date"));
			// Check-ins whose poiId equals this fixed id are marked as not clickable.
			if ("000000000000000000000001".equals(poiId)) {
				clickable = false;
			}
		}
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; clickable and isPromo are
	 * not in the parcel, so a copy read back has their field defaults.
	 */
	public CheckinItem(Parcel in) {
		_id = in.readString();
		poiId = in.readString();
		text = in.readString();
		image = in.readString();
		from = in.readString();
		promoId = in.readString();
		date = new Date(in.readLong());
	}
	
	public static CheckinItem[] getList(JSONObject result) {
		CheckinItem[] items;
		// A result with no "checkins" array gives the shared empty array; entries that are not
		// objects reach the constructor as null.
		JSONArray array = result.optJSONArray("checkins");
	    if (array == null) {
	    	items = EMPTY_ARRAY;
	    } else {
	    	items = new CheckinItem[array.length()];
	    	JSONObject json;
	    	for (int i = 0; i < array.length(); i++) {
	    		json = array.optJSONObject(i);
	    		items[i] = new CheckinItem(json);
	    	}
	    }
	    return items;
	}
	
	/**
	 * Each element must be a CheckinItem, or System.arraycopy throws ArrayStoreException; null or
	 * empty input gives the shared empty array.
	 */
	public static CheckinItem[] toMyObjects(Parcelable[] parcelables) {
		CheckinItem[] objects;
		if (parcelables == null || parcelables.length == 0) {
			objects = EMPTY_ARRAY;
		} else {
			objects = new CheckinItem[parcelables.length];
			System.arraycopy(parcelables, 0, objects, 0, parcelables.length);
		}
		return objects;
	}	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_id);
		dest.writeString(poiId);
		dest.writeString(text);
		dest.writeString(image);
		dest.writeString(from);
		dest.writeString(promoId);
		// The date travels as epoch milliseconds and is rebuilt with new Date in the Parcel
		// constructor.
		dest.writeLong(date.getTime());
	}

}
