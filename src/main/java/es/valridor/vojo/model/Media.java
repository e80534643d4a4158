/*
 * Represents an image linked to a way or stage, with author and site credits, built from database
 * rows, server JSON, plain strings or a parcel. The list methods join Media with the WayMedia or
 * StageMedia link tables and wrap each row. getDrawable and getBitmap decode the file from the
 * app's assets under images/ at reduced size, and getDrawable falls back to a bundled default
 * picture. getFullAuthor joins author and site into a cached credit line.
 */
package es.valridor.vojo.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import es.valridor.vojo.VServer;
import es.valridor.vojo.db.DatabaseHelper;
import es.valridor.vojoapp.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Media implements Parcelable {

	/**
	 * Both queries select the four columns the cursor constructor reads; a media row linked twice
	 * to the same way or stage is returned twice.
	 */
	private static final String QUERY_ALL_MEDIA_BY_WAYID = "SELECT Media._id,author,site,path FROM Media,WayMedia WHERE Media._id=WayMedia.mediaId AND WayMedia.wayId=?";	
	private static final String QUERY_ALL_MEDIA_BY_STAGEID = "SELECT Media._id,author,site,path FROM Media,StageMedia WHERE Media._id=StageMedia.mediaId AND StageMedia.stageId=?";

	private static final String TAG = Media.class.getName();

	/**
	 * getBitmap opens PATH_ROOT + path, so path is relative to this asset folder: "a.jpg" opens
	 * images/a.jpg.
	 */
	private static String PATH_ROOT = "images/";

	public String _id;
	public String author,site;
	public String path;
	public String picture;
	private BitmapDrawable drawable;
	private String fullAuthor;

	private Media(Cursor c) {
		
		_id = c.getString(c.getColumnIndex("_id"));
		author = c.getString(c.getColumnIndex("author"));
		site = c.getString(c.getColumnIndex("site"));	
		path = c.getString(c.getColumnIndex("path"));
		
		// Null columns become empty strings, so getFullAuthor never prints "null" for objects read
		// from the database.
		author = author==null?"":author;
		site=site==null?"":site;
		path=path==null?"":path;
	
	}
	
	public Media(String image) {
		_id = "";
		author = "";
		site = "";
		path = image;
	}

	public Media(String image, String site, String author) {
		_id = "";
		this.author = author;
		this.site = site;
		path = image;
	}

	
	/**
	 * Reads the four strings in the order writeToParcel writes them, and the array length must
	 * equal that count; picture, the drawable and the credit line are not parcelled.
	 */
	public Media(Parcel in) {

		String[] s = new String[4];
		in.readStringArray(s);

		_id = s[0];
		author = s[1];
		site = s[2];
		path = s[3];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] { _id, author, site, path });
	}

	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {

		@Override
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		@Override
		public Media[] newArray(int size) {
			return new Media[size];
		}

	};
	
	public Media(JSONObject json) {
		_id = "";
		author = json.optString("user");
		site = json.optString("site");
		path = VServer.staticFile(json.optString("image"));
		picture = json.optString("picture");
	}
	
	public Drawable getDrawable(Context context) {
		
		Drawable result = null;
		
		// A new bitmap is decoded whenever the field is empty or its bitmap has been recycled; if
		// no new bitmap is produced, the default image resource is returned.
		if (drawable == null || drawable.getBitmap().isRecycled()) {
			Bitmap bitmap = getBitmap(context, path);
			if (bitmap != null)
				result =  new BitmapDrawable(context.getResources(), bitmap);
		}
		
		if (result == null)
			result = context.getResources().getDrawable(R.drawable.default_poi_image);

		return result;
	}
	
	public Bitmap getBitmap(Context context){
		return getBitmap(context, path);
	}
	
	/**
	 * Built on the first call and then reused: author "A" and site "B" give "A - B", and later
	 * changes to those public fields are not reflected.
	 */
	public String getFullAuthor() {
		if (fullAuthor == null)
			fullAuthor = String.format("%s - %s", author, site);
		return fullAuthor;
	}
	private static Bitmap getBitmap(Context context, String path) {
		
		Bitmap bitmap = null;
		InputStream in = null;
		
		try {
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 keeps every second pixel in each direction, so an 800x600 image
			// decodes as 400x300, a quarter of the memory.
			options.inSampleSize = 2;
			
			// Out-parameter that this decodeStream overload fills with the image padding.
			Rect rect = new Rect(-1,-1,-1,-1);
			
			in = context.getAssets().open(PATH_ROOT+path);
			bitmap = BitmapFactory.decodeStream(in,rect, options);
		
		} catch (Throwable e) {
			Log.e(TAG, "Error while getDrawable "+path+". "+e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "Error while closing "+path+". "+e.getMessage());
				}
			}
		}

		return bitmap;
	}

	
	public static List<Media> listAllWayMedia(String id) {

		Cursor cursor = null;
		List<Media> res = new ArrayList<Media>();

		try {
			// Uses the shared database from DatabaseHelper; on an error the rows collected so far
			// are returned, possibly none.
			SQLiteDatabase db = DatabaseHelper.getDB();
			cursor = db.rawQuery(QUERY_ALL_MEDIA_BY_WAYID, new String[] { id });

			while (cursor.moveToNext()) {
				Media m = new Media(cursor);
				res.add(m);
			}

		} catch (Throwable e) {
			Log.e(TAG, "Error while listAllWayMedia", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return res;
	}
	
	/**
	 * Same as listAllWayMedia, but the caller supplies the database and keeps ownership of it;
	 * only the cursor is closed here.
	 */
	public static List<Media> listAllStageMedia(SQLiteDatabase db, String stageId) {

		Cursor cursor = null;
		List<Media> res = new ArrayList<Media>();

		try {
			cursor = db.rawQuery(QUERY_ALL_MEDIA_BY_STAGEID, new String[] { stageId });

			while (cursor.moveToNext()) {
				Media m = new Media(cursor);
				res.add(m);
			}

		} catch (Throwable e) {
			Log.e(TAG, "Error while listAllStageMedia", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return res;
	}


}
