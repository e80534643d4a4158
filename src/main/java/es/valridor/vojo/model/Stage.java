/*
 * Models one stage of a way, read from the local Stage table, passed between Android components as
 * a Parcel, or built from a server JSON listing. Costly data is loaded on first use and cached in
 * a field: media, stopping places, the split advice and warning lines, and the rating text. Server
 * counters live in a separate table: updateServerInfo writes them from a JSON reply and
 * loadServerInfo reads them back once per instance. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package es.valridor.vojo.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import es.valridor.lib.lang.TString;
import es.valridor.vojo.VojoConfig;
import es.valridor.vojo.db.DatabaseHelper;
import es.valridor.vojo.db.WritableDatabaseHelper;
import es.valridor.vojo.ui.map.BBPolyline;
import es.valridor.vojoapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stage of a way, loaded from the Sqlite data base
 */

public class Stage implements Parcelable, Comparable<Stage> {
	public static final int UNSELECTED = 0;
	public static final int FIRST_SELECTED = 1;
	public static final int SELECTED = 2;
	public static final int LAST_SELECTED = 3;
	public static final int DETAIL_LIST = 100;

	private static final String TAG = Stage.class.getSimpleName();
	private static final Stage[] EMPTY_ARRAY = new Stage[0];

	public String _id;
	public String wayId;
	public int position;
	public String name;
	/**
	 * Holds metres after a database load, because the cursor constructor multiplies the stored
	 * kilometres by 1000; getList instead stores the raw JSON value.
	 */
	public long distance;
	public boolean byBoat;
	public boolean byBus;
	public boolean byPlane;
	public boolean byTrain;

	public int dificulty;
	public String description = "";

	/**
	 * Stays -1, and drawableStartMarker stays 0, on a stage created from an id only, since
	 * initDrawables runs only in the cursor and Parcel constructors.
	 */
	public int drawableColor = -1;
	public int drawableStartMarker;
	public int selection = UNSELECTED;

	private String advices = "";
	private String[] advicesArray;

	private String warnings = "";
	private String[] warningsArray;

	private List<Media> images = null;

	public BBPolyline bbpolyline;
	// Polyiline points to represent the slope nodes separated by a semicolon.
	public Slope slope;

	private List<PointOfInterest> stoppingPlaces = null;

	public int nstage;
	
	// Fields comming from server
	
	public int nlikes = 0;
	public int ndislikes = 0;
	public int ncheckins = 0;
	public int ncomments = 0;
	// User values.
	public int userLikes = 0;
	public String userComment = "";
	/**
	 * Cached text of getRatting; set back to null whenever the like counts change so that it is
	 * recomputed.
	 */
	private String rating = null;

	/**
	 * Set before the query runs, so a failed load is not retried on this instance.
	 */
	private boolean serverInfoLoaded = false;

	/**
	 * Share of likes scaled to LIKES_MAX_VALUE, or LIKES_DEFAULT_VALUE when there are no votes;
	 * for example 3 likes and 1 dislike give 0.75 times the maximum. The text has one decimal and
	 * uses the default locale's grouping and decimal marks.
	 */
	public String getRatting() {
		if (rating == null) {
			double f = VojoConfig.LIKES_DEFAULT_VALUE;
			if (nlikes + ndislikes > 0)
				f = (double)nlikes / (nlikes + ndislikes) * VojoConfig.LIKES_MAX_VALUE;
			rating = String.format("%1$,.1f", f);
		}
		return rating;
	}

	/**
	 * Double line breaks are collapsed before splitting so that blank lines between paragraphs
	 * give no empty entries, e.g. "a\n\nb" gives two lines; three breaks in a row still leave one
	 * empty entry. An empty or null text gives TString.EMPTY_ARRAY.
	 */
	public String[] getAdvices() {
		if (advicesArray == null) {
			advicesArray = (TextUtils.isEmpty(advices)) ? TString.EMPTY_ARRAY
					: advices.replaceAll("\n\n", "\n").split("\n");
		}
		return advicesArray;
	}

	/**
	 * Split the same way as getAdvices.
	 */
	public String[] getWarnings() {
		if (warningsArray == null) {
			warningsArray = (TextUtils.isEmpty(warnings)) ? TString.EMPTY_ARRAY
					: warnings.replaceAll("\n\n", "\n").split("\n");
		}
		return warningsArray;
	}
	
	public List<Media> getImages() {
		loadMedia();
		return images;
	}
	
	/**
	 * Difficulty 0 maps to the easy colour and marker, 1 to medium, and any other value to
	 * difficult.
	 */
	private void initDrawables() {
		if (dificulty == 0) {
			// easy
			drawableColor = R.color.stage_easy;
			drawableStartMarker = R.drawable.stage_init_location_easy;
		} else if (dificulty == 1) {
			// mid
			drawableColor = R.color.stage_medium;
			drawableStartMarker = R.drawable.stage_init_location_medium;
		} else {
			// diff
			drawableColor = R.color.stage_dificult;
			drawableStartMarker = R.drawable.stage_init_location_dificult;
		}
	}
	
	
	/**
	 * Reads the stage's media only once; later calls return the same list even if the database
	 * changes.
	 */
	private void loadMedia(){
		if (this.images == null){
			this.images = new ArrayList<Media>();
			this.images.addAll(Media.listAllStageMedia(DatabaseHelper.getDB(), this._id));
		}
	}

	/**
	 * Needs bbpolyline, which is null on a stage created from an id only; the search is limited to
	 * that polyline's bounding box.
	 */
	private void loadStoppingPlaces() {
		if (stoppingPlaces == null) {
			stoppingPlaces = new ArrayList<PointOfInterest>();
			stoppingPlaces.addAll(PointOfInterest.listAddedPointOfInterest(
					_id, bbpolyline.getTBoundingBox()));
		}
	}

	public List<PointOfInterest> getStoppingPlaces() {
		loadStoppingPlaces();
		return stoppingPlaces;
	}

	/**
	 * Accepts the counters either inside a "stage" object or at the top level of result, while
	 * ucomment is always read from the top level; a missing counter becomes 0. The row is inserted
	 * first, and if insertOrThrow fails, for example because the id already exists, the id column
	 * is dropped and the existing row is updated instead.
	 */
	public void updateServerInfo(JSONObject result) {
		JSONObject stage = result.optJSONObject("stage");
		if (stage == null) stage = result;
		nlikes = stage.optInt("likes", 0);
		ndislikes = stage.optInt("dislikes", 0);
		ncheckins = stage.optInt("checkins", 0);
		ncomments = stage.optInt("comments", 0);
		userLikes = stage.optInt("ulikes", 0);
		rating = null;
			
		String ucomment = result.optString("ucomment", null);
		if (ucomment != null)
			userComment = ucomment;
		
		ContentValues values = new ContentValues();
		values.put("id", _id);
		values.put("nlikes", nlikes);
		values.put("ndislikes", ndislikes);
		values.put("ncheckins", ncheckins);
		values.put("ncomments", ncomments);
		values.put("ulikes", userLikes);
		if (ucomment != null)
			values.put("ucomments", userComment);

		SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
		try {
			db.insertOrThrow("TABLE_STAGES", null, values);
		} catch (Throwable t) {
			values.remove("id");
			db.update("TABLE_STAGES", values, "id = ?", new String[] { _id });
		}
	}
	
	/**
	 * Uses only the first matching row; with no row the fields keep their current values. Errors
	 * are logged, not thrown.
	 */
	public void loadServerInfo() {
		if (!serverInfoLoaded ) {
			serverInfoLoaded = true;
			String query = "SELECT id, nlikes, ndislikes, ncheckins, ncomments, ulikes, ucomments FROM "
					+	"TABLE_STAGES" + " WHERE id = ?";
			SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(query, new String[] { _id });
				if (cursor.moveToNext()) {
					nlikes =  cursor.getInt(cursor.getColumnIndex("nlikes"));
					ndislikes =  cursor.getInt(cursor.getColumnIndex("ndislikes"));
					ncheckins =  cursor.getInt(cursor.getColumnIndex("ncheckins"));
					ncomments =  cursor.getInt(cursor.getColumnIndex("ncomments"));
					rating = null;
					userLikes =  cursor.getInt(cursor.getColumnIndex("ulikes"));
					userComment =  cursor.getString(cursor.getColumnIndex("ucomments"));
				}
			} catch (Throwable t) {
				Log.e(TAG, "Error while getById", t);

			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}
	
	/**
	 * Returns stages in ascending position; on a database error it logs and returns what was read
	 * so far, which may be an empty list.
	 */
	public static List<Stage> listStagesByWay(String wayId) {
		List<Stage> listStages = new ArrayList<Stage>();
		String sql = "SELECT * FROM Stage WHERE wayId=? ORDER BY position ASC";
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseHelper.getDB();
			cursor = db.rawQuery(sql, new String[] { wayId });
			while (cursor.moveToNext()) {
				Stage object = new Stage(cursor);
				listStages.add(object);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error while listStagesByWay", t);

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return listStages;
	}
	
	/**
	 * Runs one query per id, so the result follows the input order; ids with no row, or whose
	 * query fails, are skipped.
	 */
	public static List<Stage> listStagesById(String[] stringStages) {
		List<Stage> listStages = new ArrayList<Stage>();
		String sql = "SELECT * FROM Stage WHERE _id=?";
		SQLiteDatabase db = DatabaseHelper.getDB();
		
		for(String stage : stringStages){
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(sql, new String[] { stage });
				if (cursor.moveToNext()) {
					Stage object = new Stage(cursor);
					listStages.add(object);
				}
			} catch (Throwable t) {
				Log.e(TAG, "Error while listStagesByIdList", t);
	
			} finally {
				if (cursor != null)
					cursor.close();
			}
			
		}
		return listStages;
	}

	/**
	 * Returns null when no row matches or the query fails; if several rows share the id, the last
	 * one is kept.
	 */
	public static Stage find(String id) {
		Stage stage = null;
		String sql = "SELECT * FROM Stage WHERE _id=?";
		SQLiteDatabase db = DatabaseHelper.getDB();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { id });
			while (cursor.moveToNext()) {
				stage = new Stage(cursor);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error while find", t);

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return stage;
	}

	/**
	 * Expects a row with every column named below; advices and warnings stay raw until their
	 * getters split them, while description is converted by TString.wikiformat at load time.
	 */
	private Stage(Cursor c) {
		_id = c.getString(c.getColumnIndex("_id"));
		wayId = c.getString(c.getColumnIndex("wayId"));
		position = c.getInt(c.getColumnIndex("position"));
		name = c.getString(c.getColumnIndex("name"));
		// distance in the DB is saved as KM
		distance = c.getLong(c.getColumnIndex("distance")) * 1000L;
		
		description = c.getString(c.getColumnIndex("description"));
		description = TString.wikiformat(description);
		advices = c.getString(c.getColumnIndex("advices"));
		warnings = c.getString(c.getColumnIndex("warnings"));
		byBoat = c.getInt(c.getColumnIndex("byBoat")) > 0;
		byBus = c.getInt(c.getColumnIndex("byBus")) > 0;
		byPlane = c.getInt(c.getColumnIndex("byPlane")) > 0;
		byTrain = c.getInt(c.getColumnIndex("byTrain")) > 0;
		dificulty = c.getInt(c.getColumnIndex("dificulty"));

		String path = c.getString(c.getColumnIndex("poly"));
		bbpolyline = new BBPolyline(path);
		
		slope = new Slope( c.getString(c.getColumnIndex("slope")));

		initDrawables();
	}
	
	/**
	 * Holds only the id; getList uses it when the stage is not in the local database, so every
	 * other field keeps its default.
	 */
	private Stage(String stageId) {
		_id = stageId;
	}

	/**
	 * Server counters, user values, selection and the cached lists are not carried and start at
	 * their defaults; bbpolyline and slope are rebuilt from their strings.
	 */
	private Stage(Parcel in) {
		this._id = in.readString();
		this.wayId = in.readString();
		this.position = in.readInt();
		this.name = in.readString();
		this.distance = in.readLong();
		this.description = in.readString();
		this.advices = in.readString();
		this.warnings = in.readString();
		this.byBoat = (in.readByte() != 0);
		this.byBus = (in.readByte() != 0);
		this.byPlane = (in.readByte() != 0);
		this.byTrain = (in.readByte() != 0);
		this.dificulty = in.readInt();

		String path = in.readString();
		this.bbpolyline = new BBPolyline(path);
		String sslope = in.readString();
		this.slope = new Slope(sslope);
		
		this.nstage = in.readInt();
		
		initDrawables();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this._id);
		dest.writeString(this.wayId);
		dest.writeInt(this.position);
		dest.writeString(this.name);
		dest.writeLong(this.distance);
		dest.writeString(this.description);
		dest.writeString(this.advices);
		dest.writeString(this.warnings);
		dest.writeByte((byte) (this.byBoat ? 1 : 0));
		dest.writeByte((byte) (this.byBus ? 1 : 0));
		dest.writeByte((byte) (this.byPlane ? 1 : 0));
		dest.writeByte((byte) (this.byTrain ? 1 : 0));
		dest.writeInt(this.dificulty);
		// A missing polyline or slope is written as a null string, so the reader still finds every
		// later field in place.
		dest.writeString((this.bbpolyline == null) ? null : this.bbpolyline.path);
		dest.writeString((this.slope == null ) ? null : this.slope.slopeString);
		dest.writeInt(this.nstage);
	}

	public static final Parcelable.Creator<Stage> CREATOR = new Parcelable.Creator<Stage>() {
		public Stage createFromParcel(Parcel in) {
			return new Stage(in);
		}

		public Stage[] newArray(int size) {
			return new Stage[size];
		}
	};

	/**
	 * Copies a Parcelable array into a Stage array; arraycopy throws ArrayStoreException if any
	 * element is not a Stage. Null or empty input returns the shared EMPTY_ARRAY.
	 */
	public static Stage[] toMyObjects(Parcelable[] parcelables) {
		Stage[] myObjects = null;

		if (parcelables == null || parcelables.length == 0) {
			myObjects = EMPTY_ARRAY;
		} else {
			myObjects = new Stage[parcelables.length];
			System.arraycopy(parcelables, 0, myObjects, 0, parcelables.length);
		}

		return myObjects;
	}

	/**
	 * Returns null when result has no "stages" array. Each entry reuses the local stage with the
	 * same id when one exists, else an id-only stage, then takes name and distance from the JSON,
	 * replacing the database values; a missing "distane" key sets distance to 0.
	 */
	public static Stage[] getList(JSONObject result) {
		Stage[] stages = null;
		JSONArray jarray = result.optJSONArray("stages");
		if (jarray != null) {
			stages = new Stage[jarray.length()];
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject json = jarray.optJSONObject(i);
				
				String _id = json.optString("id");
				Stage s = find(_id);
				if (s == null)
					s = new Stage(_id);
				
				s.name = json.optString("name");
				s.distance = json.optLong("distane");
				s.nstage = i + 1; // index starting by 1.
				stages[i] = s;
			}
		}
		return stages;
	}

	/**
	 * Orders by descending position: this at 2 compared with another at 5 gives 3, so the higher
	 * position sorts first.
	 */
	@Override
	public int compareTo(Stage another) {
		return another.position - this.position;
	}
}
