/*
 * Represents a way, loaded from the read-only catalogue table Way through DatabaseHelper, with
 * like and dislike counts cached in the writable TABLE_WAYS. getList merges trip entries from a
 * server JSON reply onto catalogue ways, filling the trip fields. updateServerInfo stores fresh
 * counts and loadServerInfo reads them back once per instance; both reset the cached rating that
 * getRatting formats. Parcelable support carries the scalar and trip fields between components,
 * but not the polyline or the images.
 */
package es.valridor.vojo.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import es.valridor.lib.lang.TString;
import es.valridor.vojo.VojoConfig;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.db.DatabaseHelper;
import es.valridor.vojo.db.WritableDatabaseHelper;
import es.valridor.vojo.ui.map.BBPolyline;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Way implements Parcelable {
	/**
	 * Null until getImages loads it; the cursor and parcel constructors also leave it null.
	 */
	private List<Media> images = null;
	
	public int nlikes = 0;
	public int ndislikes = 0;
	/**
	 * Cached formatted rating; set back to null whenever the counts change so that getRatting
	 * recomputes it.
	 */
	private String rating = null;
	/**
	 * Limits loadServerInfo to one database read per instance, even when that read finds no row or
	 * fails.
	 */
	private boolean serverInfoLoaded = false;
	
	public static final Creator<Way> CREATOR = new Creator<Way>() {
        @Override
		public Way createFromParcel(Parcel source) {
            return new Way(source);
        }

        @Override
        public Way[] newArray(int size) {
            return new Way[size];
        }
    };

    private static final String TAG = Way.class.getName();
	public String _id;
	public String title;
	public String name;
	public BBPolyline bbpolyline;
	public long distance;
	public int count;
	public String description;
	public int position;

	/**
	 * Trip fields are filled only by getList or a parcel; the cursor constructor leaves them
	 * unset.
	 */
	public String tripId;
	public String first;
	public String last;
	public Date tripDate;
	
	private static final Way[] EMPTY_ARRAY = new Way[0];

	private Way(Cursor cursor) {
		this._id = cursor.getString(cursor.getColumnIndex("_id"));
		this.title = cursor.getString(cursor.getColumnIndex("title"));
		this.name = cursor.getString(cursor.getColumnIndex("name"));
		// The stored distance is multiplied by 1000, so a column value of 12 becomes 12000.
		this.distance = cursor.getLong(cursor.getColumnIndex("distance")) * 1000;
		this.count = cursor.getInt(cursor.getColumnIndex("stages"));
		this.description = cursor.getString(cursor.getColumnIndex("description"));
		this.position = cursor.getInt(cursor.getColumnIndex("position"));
		this.bbpolyline = new BBPolyline(cursor.getString(cursor.getColumnIndex("poly")));
		this.images = null;
		this.rating = null;
	}

	/**
	 * The first call copies Media.listAllWayMedia into a new list and caches it; later calls
	 * return that same list.
	 */
	public List<Media> getImages() {
		if (images == null) {
			images = new ArrayList<Media>();
			images.addAll(Media.listAllWayMedia(_id));
		}
		return images;
	}
	
	

	public String getRatting() {
		// likes ratio scaled to 0..9.9, 5 when there are no votes
		if (this.rating == null) {
			double perc = VojoConfig.LIKES_DEFAULT_VALUE;
			if (this.nlikes + this.ndislikes > 0) {
				perc = ((double)this.nlikes / (double)(this.nlikes + this.ndislikes)) * VojoConfig.LIKES_MAX_VALUE;
			}
			// With 3 likes and 1 dislike, perc is 0.75 times LIKES_MAX_VALUE; the format keeps one
			// decimal and uses the default locale's grouping and decimal separators.
			this.rating = String.format("%1$,.1f", perc);
		}
		return this.rating;
	}

	/**
	 * Accepts either a wrapper holding a "way" object or the way object itself; missing counts
	 * default to 0.
	 */
	public void updateServerInfo(JSONObject result) {
		JSONObject way = result.optJSONObject("way");
		if (way == null) {
			way = result;
		}

		this.nlikes = way.optInt("likes", 0);
		this.ndislikes = way.optInt("dislikes", 0);
		this.rating = null;
		
		ContentValues values = new ContentValues();   
		values.put("id", _id);
		values.put("nlikes", this.nlikes);
        values.put("ndislikes", this.ndislikes);
        SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
        // Works as an upsert: if the insert throws, for example because the row already exists, id
        // is dropped from the values and the row is updated by id. The update is not in a try, so
        // its errors reach the caller.
        try {
            db.insertOrThrow("TABLE_WAYS", null, values);
        } catch (Throwable e) {
        	values.remove("id");
            db.update("TABLE_WAYS", values, "id = ?", new String[] { _id });
        }
	}
	
	public void loadServerInfo () {
		if (!this.serverInfoLoaded) {
			this.serverInfoLoaded = true;
			
			Cursor rs = null;
			String search = "SELECT id, nlikes, ndislikes FROM TABLE_WAYS WHERE id = ?";
	        SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
			try {
				rs = db.rawQuery(search, new String[]{ _id });
				if (rs.moveToNext()) {
					this.nlikes = rs.getInt(rs.getColumnIndex("nlikes"));
					this.ndislikes = rs.getInt(rs.getColumnIndex("ndislikes"));
					this.rating = null;
				}
			} catch (Throwable e) {
				Log.e(TAG, "Error while getById", e);
			} finally {
				if (rs != null)
					rs.close();
			}
		}
	}
	
	/**
	 * Sets only the id; getList uses it for trip ids that have no catalogue row.
	 */
	public Way(String id) {
		this._id = id;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; the polyline and images are not
	 * carried, so they are null on the receiving side.
	 */
	private Way(Parcel source) {
        this._id = source.readString();
        this.title = source.readString();
    	this.name = source.readString();
        this.distance = source.readLong();
        this.count = source.readInt();
        this.description = source.readString();
        this.position = source.readInt();
        this.bbpolyline = null;
        this.images = null;
        this.nlikes = source.readInt();
        this.ndislikes = source.readInt();
        this.rating = null;

        this.tripId = source.readString();
        this.first = source.readString();
        this.last = source.readString();

        // A null tripDate was written as 0, so it comes back as Date(0) rather than null.
        this.tripDate = new Date(source.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeString(this.title);
        dest.writeString(this.name);
        dest.writeLong(this.distance);
        dest.writeInt(this.count);
        dest.writeString(this.description);
        dest.writeInt(this.position);
        dest.writeInt(this.nlikes);
        dest.writeInt(this.ndislikes);

        dest.writeString(this.tripId);
        dest.writeString(this.first);
        dest.writeString(this.last);

        dest.writeLong(this.tripDate == null ? 0 : this.tripDate.getTime());
	}

	/**
	 * Copies the element references into a Way array; System.arraycopy throws ArrayStoreException
	 * if any element is not a Way.
	 */
	public static Way[] toMyObjects(Parcelable[] store) {
		if (store == null || store.length == 0)
			return EMPTY_ARRAY;

		Way[] copy = new Way[store.length];
		System.arraycopy(store, 0, copy, 0, store.length);
		return copy;
	}

	/**
	 * Catalogue ways ordered by position; a failed query yields a partial or empty list.
	 */
	public static List<Way> listAll() {
		ArrayList<Way> ret = new ArrayList<Way>();

		Cursor rs = null;
		try {
			SQLiteDatabase db = DatabaseHelper.getDB();
			rs = db.rawQuery("SELECT * FROM Way ORDER BY position ASC", TString.EMPTY_ARRAY);
			while (rs.moveToNext()) {
				Way it = new Way(rs);
				ret.add(it);
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error while listAll", e);
		} finally {
			if (rs != null)
				rs.close();
		}

		return ret;
	}
	
	public static Way find (String id){
		Way ret = null;
		
		Cursor rs = null;
		try {
			SQLiteDatabase db = DatabaseHelper.getDB();
			rs = db.rawQuery("SELECT * FROM Way WHERE _id=?", new String[]{id});
			// Loops over every match and keeps the last one; null when nothing matches.
			while (rs.moveToNext()) {
				ret = new Way(rs);
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error while find", e);
		} finally {
			if (rs != null)
				rs.close();
		}
		return ret;
	}

	/**
	 * Returns null when the reply has no "trips" array. Each entry starts from the catalogue Way
	 * when one exists, then the server's name, distance and stage count overwrite title, distance
	 * and count, with the distance taken as given and not multiplied by 1000.
	 */
	public static Way[] getList(JSONObject result) {
		Way[] ret = null;
		
		JSONArray jarray = result.optJSONArray("trips");
		if (jarray != null) {
			ret = new Way[jarray.length()];
			for(int i = 0; i < jarray.length(); i++) {
				JSONObject json = jarray.optJSONObject(i);
				String id = json.optString("way");
				Way w = Way.find(id);
				if (w == null) {
					w = new Way(id);
				}
				w.title = json.optString("name");
				w.distance = json.optLong("distance", 0);
				w.count = json.optInt("stages", 0);
				
				w.tripId = json.optString("_id");
				w.first = json.optString("first");
				w.last = json.optString("last");
				w.tripDate = VojoUtil.mongoDateFormater(json.optString("date"));
				ret[i] = w;
			}
		}
		
		return ret;
	}
}
