/*
 * Maps rows of the writable table TABLE_TRIP_STAGES to objects, one row per stage of a way within
 * a trip, each with a progress status and a sync flag. New stages are built with the public
 * constructor and inserted by save, which stores the generated row id; instance updates and reload
 * then key on that id. The static methods query, update and delete rows by trip id, and the two
 * sync queries return the trip ids that the sync flags and statuses select. Most database errors
 * are logged and swallowed, so callers see false, null or an empty list instead of an exception.
 */
package es.valridor.vojo.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import es.valridor.vojo.db.WritableDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class TripStage {

	private static final String TAG = TripStage.class.getName();
	
	/**
	 * Status codes are the consecutive ints 0 to 3 stored in the status column; isTripFinished
	 * tests for STATUS_DONE, and listTripIdForDeleting pairs STATUS_DELETE with SYNC_UPLOAD.
	 */
	public static final int STATUS_TODO = 0;
	public static final int STATUS_DONE = STATUS_TODO + 1;
	public static final int STATUS_IN_PROGRESS = STATUS_DONE + 1;
	public static final int STATUS_DELETE = STATUS_IN_PROGRESS + 1;
	
	/**
	 * Stored in the sync column; save always writes SYNC_NONE, and only updateSyncByTripId changes
	 * it, for every row of one trip at once.
	 */
	public static final int SYNC_NONE = 0;
	public static final int SYNC_UPLOAD = 1;
	public static final int SYNC_DONE = 2;
	
	/**
	 * Stays -1 until save or a cursor supplies the row id; updateStatus and reload use it as the
	 * key, so on an unsaved object they match no row.
	 */
	public long id = -1;
	public String tripId;
	public String wayId;
	public String wayName;
	public String stageId;
	public String stageName;
	public long stageDistance;
	public int status;
	public int sync;
	private Stage stage = null;
	
	/**
	 * Reads each column by name, so the cursors passed here come from SELECT * queries that
	 * include every one of them.
	 */
	private TripStage(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndex("id"));
		this.tripId = cursor.getString(cursor.getColumnIndex("tripId"));
		this.wayId = cursor.getString(cursor.getColumnIndex("wayId"));
		this.wayName = cursor.getString(cursor.getColumnIndex("wayName"));
		this.stageId = cursor.getString(cursor.getColumnIndex("stageId"));
		this.stageName = cursor.getString(cursor.getColumnIndex("stageName"));
		this.stageDistance = cursor.getLong(cursor.getColumnIndex("stageDistance"));
		this.status = cursor.getInt(cursor.getColumnIndex("status"));
		this.sync = cursor.getInt(cursor.getColumnIndex("sync"));
	}

	/**
	 * Builds an unsaved stage that starts as STATUS_TODO and SYNC_NONE; nothing is written until
	 * save.
	 */
	public TripStage(String tripId, String wayId, String wayName,
			String stageId, String stageName, long stageDistance) {
		this.tripId = tripId;
		this.wayId = wayId;
		this.wayName = wayName;
		this.stageId = stageId;
		this.stageName = stageName;
		this.stageDistance = stageDistance;
		
		this.status = STATUS_TODO;
		this.sync = SYNC_NONE;
	}

	/**
	 * Each call inserts a new row rather than updating one, and the sync column gets SYNC_NONE
	 * whatever this.sync holds; on failure it returns false and id keeps its old value.
	 */
	public boolean save(Context context) {
		boolean ret = false;
		
		ContentValues values = new ContentValues();
		values.put("tripId",		this.tripId);
		values.put("wayId",			this.wayId);
		values.put("wayName",		this.wayName);
		values.put("stageId",		this.stageId);
		values.put("stageName",		this.stageName);
		values.put("stageDistance",	this.stageDistance);
		values.put("status",		this.status);
		values.put("sync",			SYNC_NONE);
        // The database is obtained outside the try, so an error opening it reaches the caller
        // instead of producing false.
        SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
        try {
        	this.id = db.insertOrThrow("TABLE_TRIP_STAGES", null, values);
        	ret = true;
        } catch (Throwable e) {
        	Log.e(TAG, "Error while save", e);
        }
		
		return ret;
	}
	
	/**
	 * Re-reads this object's row by id; if no row matches or the query fails, the fields keep
	 * their current values.
	 */
	public void reload() {
		Cursor rs = null;

		try {
			SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
			rs = db
					.rawQuery("SELECT * FROM TABLE_TRIP_STAGES WHERE id=? ORDER BY id ASC",
							new String[] {Long.toString(this.id)});
			if (rs.moveToNext()) {
				reload(rs);
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error while listStagesByWay", e);
		} finally {
			if (rs != null)
				rs.close();
		}
	}

	// Way columns are not refreshed on reload
	private void reload(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndex("id"));
		this.tripId = cursor.getString(cursor.getColumnIndex("tripId"));
		// The cached stage field is not cleared here, so getStage keeps returning the Stage found
		// for the earlier stageId.
		this.stageId = cursor.getString(cursor.getColumnIndex("stageId"));
		this.stageName = cursor.getString(cursor.getColumnIndex("stageName"));
		this.stageDistance = cursor.getLong(cursor.getColumnIndex("stageDistance"));
		this.status = cursor.getInt(cursor.getColumnIndex("status"));
		this.sync = cursor.getInt(cursor.getColumnIndex("sync"));
		
	}

	/**
	 * Looks the stage up lazily and caches it; a null result is not cached, so the next call
	 * queries again.
	 */
	public Stage getStage() {
		if (this.stage == null) {
			this.stage = Stage.find(this.stageId);
		}
		return this.stage;
	}

	/**
	 * Changes only the stored row; this.status is left as it was, so reload is needed to see the
	 * new value. Returns true when at least one row changed.
	 */
	public boolean updateStatus(int status) {
		boolean ret = false;
		
		ContentValues values = new ContentValues();
		values.put("status", status);
		int nrows = 0;
        try {
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
            nrows = db.update("TABLE_TRIP_STAGES", values, "id = ?", new String[] {Long.toString(this.id)});
        } catch (Throwable e) {
        	Log.e(TAG, "Error while updateStatus", e);
        }
        ret = nrows > 0;
		
		return ret;
	}
	
	/**
	 * A null or empty tripId returns an empty list without querying; rows come back in insertion
	 * order through id ASC.
	 */
	public static List<TripStage> listByTripId(String tripId) {
		ArrayList<TripStage> ret = new ArrayList<TripStage>();
		
		if (!TextUtils.isEmpty(tripId)) {
			Cursor rs = null;
			try {
				SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
				rs = db.rawQuery("SELECT * FROM TABLE_TRIP_STAGES WHERE tripId=? ORDER BY id ASC",
						new String[] {tripId});
				while (rs.moveToNext()) {
					TripStage it = new TripStage(rs);
					ret.add(it);
				}
			} catch (Throwable e) {
				Log.e(TAG, "Error while listStagesByWay", e);
			} finally {
				if (rs != null) 
					rs.close();
			}
		}
		
		return ret;
	}
	
	// Always returns an empty list
	public static List<TripStage> deleteByTripId(String tripId) {
		ArrayList<TripStage> ret = new ArrayList<TripStage>();
		try {
			SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
			// Removes every stage of the trip in one statement; a failure is only logged.
			db.delete("TABLE_TRIP_STAGES", "tripId = ?",
					new String[] {tripId});
		} catch (Throwable e) {
			Log.e(TAG, "Error while listStagesByWay", e);
		}
		return ret;
	}
	
	/**
	 * Returns the first matching row, or null when none matches or the query fails.
	 */
	public static TripStage findByTripAndStageId(String tripId, String stageId) {
		TripStage ret = null;
		Cursor rs = null;
		try {
			SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
			rs = db.rawQuery("SELECT * FROM TABLE_TRIP_STAGES WHERE tripId=? AND stageId=?",
					new String[] {tripId, stageId});
			if (rs.moveToNext()) {
				ret = new TripStage(rs);
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error while findByTripAndStageId", e);
		} finally {
			if (rs != null) 
				rs.close();
		}
		return ret;
	}

	/**
	 * Sets the same sync value on all rows of the trip; true means at least one row was changed.
	 */
	public static boolean updateSyncByTripId(int sync, String tripId) {
		boolean ret = false;
		
		ContentValues values = new ContentValues();
		values.put("sync", sync);
		int nrows = 0;
        try {
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
            nrows = db.update("TABLE_TRIP_STAGES", values, "tripId = ?", new String[] {tripId});
        } catch (Throwable e) {
        	Log.e(TAG, "Error while updateStatus", e);
        }
        ret = nrows > 0;
		
		return ret;
	}

	// Returns null when no trip matches
	public static List<String> listTripIdWithSync(int sync) {
		// The list is created on the first row, so callers must check for null rather than for an
		// empty list; a failed query also yields null.
		List<String> ret = null;
		Cursor rs = null;
		try {
			SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
			rs = db.rawQuery("SELECT DISTINCT tripId FROM TABLE_TRIP_STAGES WHERE sync=?",
					new String[] {Integer.toString(sync)});
			while (rs.moveToNext()) {
				if (ret == null) {
					ret = new ArrayList<String>();
				}
				String it = rs.getString(rs.getColumnIndex("tripId"));
				ret.add(it);
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error while findByTripAndStageId", e);
		} finally {
			if (rs != null) 
				rs.close();
		}
		return ret;
	}

	/**
	 * Same null convention as listTripIdWithSync; a trip qualifies when at least one of its rows
	 * has both SYNC_UPLOAD and STATUS_DELETE.
	 */
	public static List<String> listTripIdForDeleting() {
		List<String> ret = null;
		Cursor rs = null;
		try {
			SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
			rs = db.rawQuery("SELECT DISTINCT tripId FROM TABLE_TRIP_STAGES WHERE sync=? AND status=?",
					new String[] {Integer.toString(TripStage.SYNC_UPLOAD), Integer.toString(TripStage.STATUS_DELETE)});
			while (rs.moveToNext()) {
				if (ret == null) {
					ret = new ArrayList<String>();
				}
				String it = rs.getString(rs.getColumnIndex("tripId"));
				ret.add(it);
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error while findByTripAndStageId", e);
		} finally {
			if (rs != null) 
				rs.close();
		}
		return ret;
	}

	/**
	 * True unless some stage is not DONE; with statuses DONE and IN_PROGRESS the loop stops at the
	 * second row and returns false. A trip with no rows, or a null or empty id, returns true
	 * because the loop never runs.
	 */
	public static boolean isTripFinished(String id) {
		boolean ret = true;
		List<TripStage> stages = TripStage.listByTripId(id);
		for(TripStage ts: stages) {
			if (ts.status != STATUS_DONE) {
				ret = false;
				break;
			}
		}
		return ret;
	}
}
