/*
 * Accumulates distance, time, altitude and speed for one stretch of a track and stores it in the
 * TABLE_TRACK_SECTION SQLite table. Callers feed it TrackValues through update. update either adds
 * them whole through realUpdate or, once the stretch reaches sectionLen, lets crop add only the
 * part that fits and reports that a new section is needed. A sectionLen of 0 disables the limit.
 * Instances come from the constructors, from JSON through getList, or from database rows through
 * the find methods; save inserts a row marked SYNC_UPLOAD and updateState changes that row's sync
 * flag.
 */
package es.valridor.vojo.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.valridor.vojo.db.WritableDatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackSection {
    private static final String TAG = TrackSection.class.getName();

    /**
     * Values of the sync column: save writes SYNC_UPLOAD, updateState can set any of them and
     * listIdsWithSync filters by one.
     */
    public static final int SYNC_NONE = 0;
    public static final int SYNC_UPLOAD = 1;
    public static final int SYNC_DONE = 2;

    public long _id;
    public String tripId;
    public String stageId;
    public long distance;
    public long time;
    /**
     * rise sums positive altitude changes; descend sums negative ones, so it stays at zero or
     * below.
     */
    public double rise;
    public double descend;
    public double maxspeed;
    public double maxrise;
    public double mindescend;
    /**
     * Wall-clock milliseconds of the last realUpdate; 0 means no update yet, which
     * refreshSpeedValues treats as the current time.
     */
    public long lastTimeUpdate;
    public double lastSpeed;
    public double speed;

    /**
     * Distance at which update starts cropping; 0 or less means the section never fills, as with
     * TrackingData.allTrack.
     */
    private long sectionLen;
    /**
     * Default section length of 10,000 distance units, used by the two-argument, JSON and cursor
     * constructors.
     */
    private static final long SECTION_LENGTH = 10*1000l;
    private static final long INVALIDATE_SPEED_TIME = 60*1000l;

    /**
     * Copies every field, then clamps a negative time to 0.
     */
    public TrackSection(TrackSection t) {
        this._id = t._id;
        this.tripId = t.tripId;
        this.stageId = t.stageId;
        this.distance = t.distance;
        this.time = t.time;
        this.rise = t.rise;
        this.descend = t.descend;
        this.maxrise = t.maxrise;
        this.mindescend = t.mindescend;
        this.lastTimeUpdate = t.lastTimeUpdate;
        this.lastSpeed = t.lastSpeed;
        this.speed = t.speed;
        this.maxspeed = t.maxspeed;
        this.sectionLen = t.sectionLen;
        if(time<0) {
            time=0;
        }
    }


    public TrackSection(String tripId, String stageId) {
      this(tripId, stageId, SECTION_LENGTH);
    }

    public TrackSection(String tripId, String stageId, long sectionLen) {
        this.tripId = tripId;
        this.stageId = stageId;
        this.sectionLen = sectionLen;
    }

    /**
     * Builds a section from a JSON entry. The "_id" key fills tripId, missing keys give 0 or an
     * empty string, the row id stays 0 so updateState does nothing, and speed is derived from
     * distance and time.
     */
    private TrackSection(JSONObject o) {
        this._id = 0;
        this.tripId = o.optString("_id", "");
        this.stageId = o.optString("stage", "");
        this.sectionLen = SECTION_LENGTH;
        this.distance = o.optLong("distance", 0);
        this.time = o.optLong("time", 0);
        this.rise = o.optDouble("rise", 0);
        this.descend = o.optDouble("descend", 0);
        this.maxspeed = o.optDouble("maxspeed", 0);
        this.maxrise = o.optDouble("maxrise", 0);
        this.mindescend = o.optDouble("mindescend", 0);
        this.lastTimeUpdate = 0;
        this.lastSpeed = 0;
        this.speed = toKmh(distance, time);
    }

    /**
     * Reads one row by column name; speed is recomputed rather than read from the row.
     */
    private TrackSection(Cursor c) {
        this._id = c.getLong(c.getColumnIndex("id"));
        this.tripId = c.getString(c.getColumnIndex("tripId"));
        this.stageId = c.getString(c.getColumnIndex("stageId"));
        this.distance = c.getLong(c.getColumnIndex("distance"));
        this.time = c.getLong(c.getColumnIndex("time"));
        this.rise = c.getDouble(c.getColumnIndex("rise"));
        this.descend = c.getDouble(c.getColumnIndex("descend"));
        this.maxspeed = c.getDouble(c.getColumnIndex("maxspeed"));
        this.maxrise = c.getDouble(c.getColumnIndex("maxrise"));
        this.mindescend = c.getDouble(c.getColumnIndex("mindescend"));
        this.speed = toKmh(distance, time);
        this.sectionLen = SECTION_LENGTH;
        // Starts at 0 so the first refreshSpeedValues() call measures idle time from that call.
        this.lastTimeUpdate = 0;
        this.lastSpeed = 0;
    }


    /**
     * Adds one piece to the totals. A reported speed of zero is replaced by the piece's own
     * average, lastSpeed is kept non-negative, and maxspeed follows both the reported speed and
     * the running average. Example: distance 2000 and time 400000 give speed 18 km/h.
     */
    private void realUpdate(long mdistance, long mtime, double altitude, double mspeed) {
        distance += mdistance;
        time += mtime;
        lastTimeUpdate = System.currentTimeMillis();
        if(altitude>0) {
            rise+=altitude;
        } else if(altitude<0) {
            descend+=altitude;
        }
        if(mspeed==0) {
            mspeed = toKmh(mdistance,mtime);
        }
        lastSpeed =  Math.max(0, mspeed);
        speed = toKmh(distance,time);
        maxspeed = Math.max(maxspeed, mspeed);
        maxspeed = Math.max(maxspeed, speed);
    }


    /**
     * Adds only the fraction of the piece that fills the section and leaves the rest in the
     * caller's section object. Example: sectionLen 10000, distance 9800, piece of 500 over 50000
     * ms with altitude 10: the fraction is 0.4, so 200, 20000 and 4 are added and section keeps
     * 300, 30000 and 6.
     */
    private void crop(TrackValues section) {
        long leftDistance = Math.max(0, sectionLen-distance);
        double leftPercentage = section.distance>0 ? (double)leftDistance/section.distance : 0; // Fraction of the new values that still fits in this section
        long distanceA = Math.round(section.distance*leftPercentage);
        long timeA = Math.round(section.time*leftPercentage);
        double altitudeA = section.altitude*leftPercentage;
        realUpdate(distanceA, timeA, altitudeA, section.speed);
        // Take off what has already been added to this section
        section.distance-=distanceA;
        section.time-=timeA;
        section.altitude-=altitudeA;
    }


    /**
     * Returns true when this piece reaches or passes sectionLen, hitting the limit exactly
     * included; section then holds only the part that did not fit.
     */
    public boolean update(TrackValues section) {
        boolean needNewSection = false;
        if(sectionLen>0 && distance+section.distance>=sectionLen) {
            crop(section);
            needNewSection = true;
        } else {
            realUpdate(section.distance, section.time, section.altitude, section.speed);
        }
        return needNewSection;
    }

    public void init() {
        speed = toKmh(distance, time);
    }

    /**
     * Counts the time since the last update as moving time, so the average falls while no fixes
     * arrive. Example: distance 1000, time 200000 and 50000 ms idle give 1000 m over 250 s, which
     * is 4 m/s or 14.4 km/h. Once more than 60 s have passed idle, lastSpeed is zeroed as well.
     */
    public void refreshSpeedValues() {
        if(lastTimeUpdate==0) {
            lastTimeUpdate = System.currentTimeMillis();
        }
        long diff = System.currentTimeMillis() - lastTimeUpdate;
        speed = toKmh(distance, time+diff);
        if(diff>INVALIDATE_SPEED_TIME) {
            lastSpeed = 0;
        }
    }

    /**
     * maxspeed, maxrise, mindescend, sectionLen and _id are left as they are.
     */
    public void clear() {
        tripId = "";
        stageId = "";
        distance = 0;
        time = 0;
        lastTimeUpdate = 0;
        speed = 0;
        lastSpeed = 0;
        descend = 0;
        rise = 0;
    }

    public void init(TripStage stage) {
        clear();
        this.tripId = stage.tripId;
        this.stageId = stage.stageId;
    }

    /**
     * Divides distance by milliseconds and multiplies by 3.6, so metres and ms give km/h: 1000
     * over 200000 is 5 m/s, or 18 km/h. A time of zero gives 0 instead of dividing.
     */
    public static double toKmh(double dis,double elap) {
        return (elap==0 ? 0 : ((dis/(elap/1000))*3.6));
    }


    /**
     * Inserts a new row on each call and stores the generated key in _id; errors are logged, not
     * thrown. Returns whether _id is positive afterwards.
     */
    public boolean save() {
        // Create a new map of values, where column names are the keys
        ContentValues vs = new ContentValues();
        vs.put("tripId", tripId);
        vs.put("stageId", stageId);
        vs.put("distance", distance);
        vs.put("time", time);
        vs.put("rise", rise);
        vs.put("descend", descend);
        vs.put("maxspeed", maxspeed);
        vs.put("maxrise", maxrise);
        vs.put("mindescend", mindescend);
        vs.put("sync", SYNC_UPLOAD);

        // Insert the new row, returning the primary key value of the new row
        try {
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
            _id = db.insertOrThrow("TABLE_TRACK_SECTION", null, vs);
        } catch(Throwable t) {
            Log.e(TAG, "Error while save", t);
        }
        return _id<=0?false:true;
    }

    public String getKh() {
        return String.format(Locale.getDefault(), "%.1f", speed);
    }

    /**
     * Only touches a row when _id is known, that is after save or a load from the database; errors
     * are only logged.
     */
    public void updateState(int state) {
        if(_id > 0) {
            ContentValues vs = new ContentValues();
            vs.put("sync", state);
            try {
                SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
                db.update("TABLE_TRACK_SECTION", vs, "id=?", new String[]{Long.toString(_id)});
            } catch (Throwable t) {
                Log.e(TAG, "Error while save", t);
            }
        }
    }

    /**
     * Returns null, not an empty array, when jobj has no "tracks" array.
     */
    public static TrackSection[] getList(JSONObject jobj) {
        JSONArray tracks = jobj.optJSONArray("tracks");
        TrackSection[] sections = null;
        if(tracks!=null) {
            sections = new TrackSection[tracks.length()];
            for(int i=0; i<tracks.length(); i++) {
                JSONObject obj = tracks.optJSONObject(i);
                sections[i] = new TrackSection(obj);
            }
        }
        return sections;
    }

    /**
     * Returns the first row matching both ids, or null when none matches or the query fails.
     */
    public static TrackSection findByTripAndStageId(String tid, String sid) {
        Cursor cursor = null;
        TrackSection ts = null;
        try {
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM TABLE_TRACK_SECTION WHERE tripId=? AND stageId=?", new String[]{tid, sid});
            while (cursor.moveToNext()) {
                ts = new TrackSection(cursor);
                break;
            }
        } catch(Throwable t) {
            Log.e(TAG, "Error while findByTripAndStageId", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ts;
    }
    /**
     * Looks up by primary key, with the same first-row and null-on-failure behaviour.
     */
    public static TrackSection find(String id) {
        Cursor cursor = null;
        TrackSection ts = null;
        try {
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM TABLE_TRACK_SECTION WHERE id=?", new String[]{id});
            while (cursor.moveToNext()) {
                ts = new TrackSection(cursor);
                break;
            }
        } catch(Throwable t) {
            Log.e(TAG, "Error while findByTripAndStageId", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ts;
    }


    /**
     * Returns null rather than an empty list when no row has this sync value or the query fails.
     */
    public static List<String> listIdsWithSync(int sync) {
        Cursor cursor = null;
        List<String> list = null;
        String id;
        try {
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
            cursor = db.rawQuery("SELECT DISTINCT id FROM TABLE_TRACK_SECTION WHERE sync=?", new String[]{Integer.toString(sync)});
            while (cursor.moveToNext()) {
                if(list==null) {
                    list = new ArrayList<String>();
                }
                id = cursor.getString(cursor.getColumnIndex("id"));
                list.add(id);
            }
        } catch(Throwable t) {
            Log.e(TAG, "Error while findByTripAndStageId", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
