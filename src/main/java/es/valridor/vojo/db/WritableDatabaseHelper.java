/*
 * Keeps a second, app-local SQLite database with eleven tables: added POIs, friends, messages,
 * last messages, trip stages, track sections, stage, way and POI counters, promos, and fetched
 * POIs. One static helper is created by instanciate and read through getInstance, so instanciate
 * must run before any caller uses getInstance. On first open the platform calls onCreate to build
 * the whole schema at version 11; an older file goes through onUpgrade, which applies each missing
 * step in order. The instance methods store, remove and look up added POIs and empty the
 * fetched-POI table, and makePlaceholders builds parameter lists for SQL.
 */
package es.valridor.vojo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.valridor.lib.util.TLog;
import es.valridor.vojo.model.PointOfInterest;

public class WritableDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * These values are the real table names used in the DDL and queries, so the names that already
	 * begin with TABLE_ keep that prefix inside SQLite.
	 */
	public static final String TABLE_POIS_ADDED = "POIS_ADDED";
	public static final String TABLE_FRIENDS = "FRIENDS";
	public static final String TABLE_MESSAGES = "MESSAGES";
	public static final String TABLE_LAST_MESSAGE = "LAST_MESSAGE";
	public static final String TABLE_TRIP_STAGES = "TABLE_TRIP_STAGES"; 
	public static final String TABLE_TRACK_SECTION = "TABLE_TRACK_SECTION";
	public static final String TABLE_STAGES = "TABLE_STAGES";
	public static final String TABLE_WAYS = "TABLE_WAYS";
	public static final String TABLE_POIS = "TABLE_POIS";
	public static final String TABLE_PROMOS = "TABLE_PROMOS";
	public static final String TABLE_NPOIS = "TABLE_NPOIS";

	/**
	 * Raising this makes the platform call onUpgrade with the stored version as oldVersion. Each
	 * new step must go both into onUpgrade and into onCreate, because fresh installs only run
	 * onCreate.
	 */
	private static final int VERSION = 11;

	private static final String DATABASE_NAME = "vojo_local.db";
	
	/**
	 * One helper is shared by the whole process; instanciate replaces it and closeInstance clears
	 * it.
	 */
	private static WritableDatabaseHelper instance;
	
	private WritableDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);		
	}
	
	/**
	 * Any earlier helper is closed before it is replaced, so its open connection is released
	 * rather than left alongside the new one.
	 */
	public static void instanciate(Context context) {
		if (instance != null)
			closeInstance();
		instance = new WritableDatabaseHelper(context);
	}
	
	/**
	 * Returns null before instanciate has run or after closeInstance.
	 */
	public static WritableDatabaseHelper getInstance() {
		return instance;
	}

	public static void closeInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	/**
	 * Only TABLE_NPOIS is emptied; rows in every other table remain.
	 */
	public void clearDB() {
		getWritableDatabase().delete(TABLE_NPOIS, null, null);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the current schema in a single pass, so it must end in the same tables and
		// columns as running every onUpgrade step on an old file.
		db.execSQL("CREATE TABLE " + TABLE_POIS_ADDED + "(" +
				"id integer primary key autoincrement, " +
				"lat double default 0, " +
				"lng double default 0, " +
				"userId text," +
				"poiId text unique)");
		db.execSQL("CREATE TABLE " + TABLE_FRIENDS + "(" +
				"id integer primary key autoincrement, " +
				"userId text unique, " +
				"facebookId text unique, " +
				"name text, " +
				"birthday long, "+
				"city text, "+
				"country text, "+
				"countryCode text, "+
				"friend integer, " +
				"installed integer)");
		db.execSQL("CREATE TABLE " + TABLE_MESSAGES + "(" +
				"id integer primary key autoincrement, " +
				"userId text," +
				"messageId text unique, " +
				"fromId text, " +
				"toId text, " +
				"facebookId text, " +
				"text text, " +
				"image text, " +
				"lat double default 0, " +
				"lng double default 0, " +
				"status integer, " +
				"time integer)");
		// This table has no primary key; the unique fromId allows one row per sender.
		db.execSQL("CREATE TABLE " + TABLE_LAST_MESSAGE + "(" +
				"fromId text unique, " +
				"userId text,"+
				"lastMessage integer, " +
				"text string, "+
				"time integer, "+
				"isnew integer)");
		db.execSQL("CREATE TABLE " + TABLE_TRIP_STAGES + "(" +
				"id integer primary key autoincrement, " +
				"userId text," +
				"tripId text, " +
				"wayId text, " +
				"wayName text, " +
				"stageId text, " +
				"stageName text, " +
				"stageDistance long, " +
				"status integer," +
				"sync integer)");
		db.execSQL("CREATE TABLE " + TABLE_TRACK_SECTION + "(" +
				"id integer primary key autoincrement, " +
				"userId text," +
				"tripId text, " +
				"stageId text, " +
				"distance long, " +
				"rise long, " +
				"descend long, " +
				"time long, " +
				"maxspeed long, " +
				"maxrise long, " +
				"mindescend long, " +
				"sync integer)");
		db.execSQL("CREATE TABLE " + TABLE_STAGES + "(" +
				"id text primary key," +
				"nlikes int," +
				"ndislikes int," +
				"ncheckins int," +
				"ncomments int," +
				"ulikes int," +
				"ucomments text" +
				")");
		db.execSQL("CREATE TABLE " + TABLE_WAYS + "(" +
				"id text primary key," + 
				"nlikes int," + 
				"ndislikes int" +
				")");
		db.execSQL("CREATE TABLE " + TABLE_POIS + "(" +
				"id text primary key," +
				"nlikes int," +
				"ndislikes int," +
				"ncheckins int," +
				"ncomments int," +
				"ulikes int," +
				"ucheckin int," +
				"ucomments text," +
				"people text" +
				")");
		db.execSQL("CREATE TABLE " + TABLE_PROMOS + "(" +
				"id text primary key," +
				"cid text," +
				"poiId text," +
				"title text," +
				"text text," +
				"image text," +
				"lat double," +
				"lng double," +
				"schedule text," +
				"fromDate long," +
				"toDate long," +
				"type int," +
				"offerType int," +
				"amount int," +
				"discount double," +
				"price double," +
				"updated long," +
				"checkin long," +
				"status int" +
				")");
		db.execSQL("CREATE TABLE " + TABLE_NPOIS + "(" +
				"id text primary key," +
				"name text," +
				"description text," +
				"icon text," +
				"address text," +
				"pictures text," +
				"phones text," +
				"schedules text," +
				"lat double," +
				"lng double," +
				"updated long," +
				"categoryId text" +
				")");						
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		TLog.w(WritableDatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");

		// The blocks are cumulative rather than exclusive. For example, with oldVersion 6 the
		// checks for 2, 3 and 4 fail, then the blocks for 7, 8, 9, 10 and 11 run in that order.
		if (oldVersion < 2) {
			// The empty catch blocks swallow errors such as "table already exists", so that step
			// is skipped and the upgrade goes on to the next one.
			try {
				db.execSQL("CREATE TABLE " + TABLE_WAYS + "(" +
						"id text primary key, " + 
						"nlikes int, " + 
						"ndislikes int" +
						")");
			}
			catch (Exception e) { }
			try {
				db.execSQL("CREATE TABLE " + TABLE_POIS + "(" +
						"id text primary key, " +
						"nlikes int, " +
						"ndislikes int, " +
						"ncheckins int, " +
						"ncomments int, " +
						"ulikes int, " +
						"ucheckin int, " +
						"ucomments text" +
						")");
			}
			catch (Exception e) { }
		}
		// These ALTER statements are not wrapped, so an error here throws out of onUpgrade and
		// stops the remaining steps.
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE " + TABLE_LAST_MESSAGE + " ADD COLUMN text string");
			db.execSQL("ALTER TABLE " + TABLE_LAST_MESSAGE + " ADD COLUMN time integer");
		}
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE " + TABLE_FRIENDS + " ADD COLUMN birthday long");
		}

		if (oldVersion < 7) {
			try {
				db.execSQL("ALTER TABLE " + TABLE_POIS_ADDED + " ADD COLUMN lat double default 0");
			}
			catch (Exception e) { }
			try {
				db.execSQL("ALTER TABLE " + TABLE_POIS_ADDED + " ADD COLUMN lng double default 0");
			}
			catch (Exception e) { }
		}

		if (oldVersion < 8) {
			try {
				db.execSQL("ALTER TABLE " + TABLE_POIS + " ADD COLUMN people text");
			}
			catch (Exception e) { }
		}

		if (oldVersion < 9) {
			try {
				db.execSQL("ALTER TABLE " + TABLE_TRACK_SECTION + " ADD COLUMN maxspeed long");
			}
			catch (Exception e) { }
			try {
				db.execSQL("ALTER TABLE " + TABLE_TRACK_SECTION + " ADD COLUMN maxrise long");
			}
			catch (Exception e) { }
			try {
				db.execSQL("ALTER TABLE " + TABLE_TRACK_SECTION + " ADD COLUMN mindescend long");
			}
			catch (Exception e) { }
		}
		
		if (oldVersion < 10) {
			// Unlike the guarded steps, this CREATE and the three column additions throw if the
			// table or a column already exists.
			db.execSQL("CREATE TABLE " + TABLE_PROMOS + "(" +
					"id text primary key," +
					"cid text," +
					"poiId text," +
					"title text," +
					"text text," +
					"image text," +
					"lat double," +
					"lng double," +
					"schedule text," +
					"fromDate long," +
					"toDate long," +
					"type int," +
					"offerType int," +
					"amount int," +
					"discount double," +
					"price double," +
					"updated long," +
					"checkin long," +
					"status int" +
					")");		
			db.execSQL("ALTER TABLE "+TABLE_FRIENDS+" ADD COLUMN city text");
			db.execSQL("ALTER TABLE "+TABLE_FRIENDS+" ADD COLUMN country text");
			db.execSQL("ALTER TABLE "+TABLE_FRIENDS+" ADD COLUMN countryCode text");
		}

		if (oldVersion < 11) {
				try {
					db.execSQL("CREATE TABLE " + TABLE_NPOIS + "(" +
							"id text primary key," +
							"name text," +
							"description text," +
							"icon text," +
							"address text," +
							"pictures text," +
							"phones text," +
							"schedules text," +
							"lat double," +
							"lng double," +
							"updated long," +
							"categoryId text" +
							")");
				}
				catch (Exception e) { }			
			}
		}

	/**
	 * The userId column is not set, so it is stored as null. Because poiId is unique, a second
	 * insert for the same POI fails: insert returns -1 and this returns false.
	 */
	public boolean storePoi(PointOfInterest poi) {
		ContentValues nuevoRegistro = new ContentValues();
		nuevoRegistro.put("poiId", poi.id);
		nuevoRegistro.put("lat", poi.location.getLatitude());
		nuevoRegistro.put("lng", poi.location.getLongitude());


		// SQLiteDatabase.insert reports a failure, including a constraint violation, as -1 instead
		// of throwing.
		return -1 != getWritableDatabase().insert(TABLE_POIS_ADDED, null, nuevoRegistro);
	}
	
	public long removePoi(PointOfInterest poi) {
		ContentValues nuevoRegistro = new ContentValues();
		nuevoRegistro.put("poiId", "poi._id");
		// Returns the number of deleted rows. Because poiId is unique, that is 0 when the POI was
		// never stored and 1 otherwise.
		return getWritableDatabase().delete(TABLE_POIS_ADDED, "poiId = ?", new String[]{poi.id});
	}

	public boolean isPoiAdded(PointOfInterest poi) {
		Cursor cPoi = null;
		
		try
		{
			// DISTINCT together with the unique poiId means at most one row comes back, so a
			// single moveToNext is enough to answer.
			cPoi = getWritableDatabase().rawQuery(
					"SELECT DISTINCT poiId FROM "+ TABLE_POIS_ADDED +" where poiId = ?",
					new String[]{poi.id});
			
			if (cPoi.moveToNext()) {
				return true;
			}			
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			// The finally block closes the cursor on every path, including the early returns and
			// the exception path.
			if (cPoi != null)
				cPoi.close();
		}		
	}
	
	/**
	 * Builds a comma-separated run of '?' markers for a given count. For example, len 3 gives
	 * "?,?,?", whose five characters equal the 2 * 3 - 1 capacity set below. A len below 1 throws
	 * RuntimeException instead of returning an empty string.
	 */
	public static String makePlaceholders(int len) {
	    if (len < 1) {
	        throw new RuntimeException("No placeholders");
	    } else {
	        StringBuilder sb = new StringBuilder(len * 2 - 1);
	        sb.append("?");
	        for (int i = 1; i < len; i++) {
	            sb.append(",?");
	        }
	        return sb.toString();
	    }
	}
}
