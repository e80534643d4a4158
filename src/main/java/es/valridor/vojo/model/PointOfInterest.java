/*
 * Models a point of interest read from two SQLite databases and refreshed from server JSON. Rows
 * come from TABLE_NPOIS in the writable database, which save() fills, or else from Poi in the
 * DatabaseHelper database. Vote, check-in and comment counts plus the people list live separately
 * in TABLE_POIS through loadServerInfo, updateServerInfo and saveServerInfo. Promo status, rating
 * text and schedule text are computed lazily and cached in fields, which the update methods reset.
 * Static finders merge results from both databases, and the comparator orders promos first, then
 * by distance.
 */
package es.valridor.vojo.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import es.valridor.lib.db.TCursor;
import es.valridor.lib.json.TJSON;
import es.valridor.lib.location.TBoundingBox;
import es.valridor.vojo.VServer;
import es.valridor.vojo.VojoConfig;
import es.valridor.vojo.db.DatabaseHelper;
import es.valridor.vojo.db.WritableDatabaseHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Point of Interest model
 *
 */
public class PointOfInterest extends MapObject implements Comparator<PointOfInterest> {

    private static final String TAG = PointOfInterest.class.getSimpleName();
    /**
     * Shared by every empty result of listAllInList, so a change made through one such result
     * shows in all later ones.
     */
    private static final List<PointOfInterest> EMPTY_LIST = new ArrayList<PointOfInterest>();

    /**
     * Joins Poi to StagePoi to count the points attached to one stage, bound to the single stage
     * id parameter.
     */
    private static String QUERY_ADDED_POIS_BY_STAGEID_COUNT = "SELECT count(Poi.id) n FROM Poi,StagePoi WHERE Poi.id=StagePoi.poiId AND StagePoi.stageId = ?";
    /**
     * Uses strict comparisons, so a point lying exactly on a box edge is not counted; the four
     * parameters are min lat, min lng, max lat, max lng in that order.
     */
    private static String QUERY_ADDED_POIS_BY_BOUNDING_BOX_COUNT =
            "SELECT count(*) n  FROM POIS_ADDED WHERE lat > ? and lng > ? and lat < ? and lng < ?";

    private static String QUERY_ADDED_POIS_BY_STAGEID = "SELECT Poi.id id FROM Poi,StagePoi WHERE Poi.id=StagePoi.poiId AND StagePoi.stageId = ?";
    /**
     * Returns the poiId column rather than id, which is why listAddedPointOfInterest reads "poiId"
     * for this query.
     */
    private static String QUERY_ADDED_POIS_BY_BOUNDING_BOX =
            "SELECT poiId  FROM POIS_ADDED WHERE lat > ? and lng > ? and lat < ? and lng < ?";

    public boolean stop = false;
    public String id;
    public String name;
    public Location location;
    /**
     * Metres, truncated to whole units by calculateDistance; stays 0 until that is called with a
     * non-null location.
     */
    protected long distance = 0;
    public String description;
    public String phone;
    public String address;
    public String iconPath;
    public int categoryId;
    /**
     * Cached text from getSchedule; null means it must be rebuilt from schedules.
     */
    private String schedule;

    public int nlikes = 0;
    public int ndislikes = 0;
    public int ncheckins = 0;
    public int ncomments = 0;
    public int userLikes = 0;
    public int userCheckin = 0;
    public String userComment = "";
    /**
     * Cached formatted rating; null forces getRatting to recompute, so every path that changes
     * nlikes or ndislikes sets it back to null.
     */
    private String rating = null;
    /**
     * Comma-joined people names as stored in the people column of TABLE_POIS; loadPeople parses it
     * into people.
     */
    private String speople = "";

    /**
     * Cleared and refilled in place by loadPeople rather than replaced.
     */
    public volatile List<String> people = new ArrayList<String>();
    /**
     * Set before the query runs, so a failed load is not retried unless loadServerInfo(true) is
     * called.
     */
    private boolean serverInfoLoaded = false;

    /**
     * Three states: 0 not yet checked, 1 promo, -1 not promo.
     */
    private int isPromoN = 0;
    public long lastUpdate = 0;
    /**
     * Stays null when the row has no phones value, which hasPhone and firstPhone allow for.
     */
    private List<String> phones;
    private List<Schedule> schedules;

    /**
     * Builds from the current cursor row; both TABLE_NPOIS and Poi rows must supply every column
     * read here.
     */
    private PointOfInterest(Cursor rawCursor) {

        TCursor cursor = new TCursor(rawCursor);

        this.id = cursor.getString("id");
        this.name = cursor.getString("name");
        this.description = cursor.getString("description");
        this.iconPath = cursor.getString("icon");
        this.address = cursor.getString("address");
        this.location = new Location("DB");
        this.location.setLatitude(cursor.getDouble("lat"));
        this.location.setLongitude(cursor.getDouble("lng"));
        this.categoryId = cursor.getInt("categoryId");
        // Left null so getSchedule builds the text from schedules on first use.
        this.schedule = null;

        // Parses a JSON list of numbers, prefixes "+" where missing, and joins them with newlines
        // into phone; for example "34911" then "+3360" give phones [+34911, +3360] and phone
        // "+34911\n+3360".
        String mphones = cursor.getString("phones");
        this.phone = "";
        if (mphones != null) {
            for (String o : TJSON.toListOfStrings(mphones)) {
                if (!o.startsWith("+")) o = "+" + o;
                if (phones == null) phones = new ArrayList<String>();
                if (phones.size() > 0) phone += "\n";
                phone += o.toString();
                phones.add(o.toString());
            }
        }
        // Each JSON object becomes one Schedule; schedules stays null if the column is null.
        String mschedules = cursor.getString("schedules");
        if (mschedules != null) {
            for (JSONObject o : TJSON.toList(mschedules)) {
                if (schedules == null) schedules = new ArrayList<Schedule>();
                schedules.add(new Schedule(o));
            }
        }

        this.lastUpdate = cursor.getLong("updated");
    }

    /**
     * Only the id is set; location, phones and schedules stay null, so updateData must run before
     * save.
     */
    public PointOfInterest(String poiId) {
        this.id = poiId;
    }


    /**
     * Queries Promo.countByPoi at most once per instance; a count of 3 stores 1, a count of 0
     * stores -1, and later calls reuse that answer.
     */
    public boolean isPromo() {
        if (isPromoN == 0) {
            int nPromos = Promo.countByPoi(this.id);
            isPromoN = (nPromos > 0) ? 1 : -1;
        }
        return isPromoN == 1;
    }

    public static String getPictureURL(String id) {
        return VServer.poiImage(id);
    }

    public static String getThumbnail(String id) {
        return VServer.poiThumbnail(id);
    }


    public int getCategoryResource() {
        return getCategoryResource(false);
    }

    /**
     * The square icon ignores promo status, while the default icon depends on it, which may
     * trigger the promo count query.
     */
    public int getCategoryResource(boolean square) {
        return square ? PoiCategory.getCategorySqrResource(categoryId) : PoiCategory.getCategoryResource(categoryId, isPromo());
    }


    /**
     * distanceTo gives float metres, truncated here, so 152.9 becomes 152; with a null argument or
     * location the previous distance is kept.
     */
    public void calculateDistance(Location l) {
        if (l != null && location != null) this.distance = Double.valueOf(l.distanceTo(this.location)).longValue();
    }

    public boolean hasPhone() {
        return phones != null && phones.size() > 0;
    }

    public String firstPhone() {
        return hasPhone() ? phones.get(0) : "";
    }


    /**
     * Joins the parts with a space before the zip and a comma before the city, so "Main St",
     * "28001", "Madrid" give "Main St 28001, Madrid"; empty parts are skipped.
     */
    private void createAddress(String address, String zip, String city) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(address)) sb.append(address);
        if (!TextUtils.isEmpty(zip)) {
            if (address.length() > 0) sb.append(" ");
            sb.append(zip);
        }
        if (!TextUtils.isEmpty(city)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(city);
        }
        this.address = sb.toString();
    }

    /**
     * Returns the cached text if present; otherwise joins each Schedule's text with newlines and
     * caches it. With no schedules it returns "" and caches nothing.
     */
    public String getSchedule(Context c) {
        String re = "";
        if (this.schedule != null) re = schedule;
        else {
            if (schedules != null) {
                StringBuilder sb = new StringBuilder();
                for (Schedule s : schedules) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(s.toString(c));
                }
                this.schedule = sb.toString();
                return schedule;
            }
        }
        return re;
    }

    public String getCategoryName() {
        return PoiCategory.getCategoryName(Integer.toString(categoryId));
    }


    /**
     * True when there is at least one schedule, a non-empty address, or a phone of four or more
     * characters; a lone phone "+12" with nothing else gives false.
     */
    public boolean hasInfo() {
        return !(((schedules == null || schedules.size() == 0) && TextUtils.isEmpty(address) && (TextUtils.isEmpty(phone) || phone.length() < 4)));
    }


    /**
     * With no votes the rating is LIKES_DEFAULT_VALUE; otherwise it is the share of likes times
     * LIKES_MAX_VALUE, so 3 likes and 1 dislike give 0.75 of the maximum. The format uses one
     * decimal and the default locale's separators.
     */
    public String getRatting() {
        if (rating == null) {
            double r = VojoConfig.LIKES_DEFAULT_VALUE;
            if (nlikes + ndislikes > 0) r = ((double) nlikes / (double) (nlikes + ndislikes)) * VojoConfig.LIKES_MAX_VALUE;
            rating = String.format("%1$,.1f", r);
        }
        return rating;
    }


    /**
     * A null argument changes nothing. Missing counters become 0; the people array is
     * comma-joined, parsed into people and then written with saveServerInfo.
     */
    public void updateServerInfo(JSONObject jpoi) {
        if (jpoi != null) {
            nlikes = jpoi.optInt("likes", 0);
            ndislikes = jpoi.optInt("dislikes", 0);
            ncheckins = jpoi.optInt("checkins", 0);
            ncomments = jpoi.optInt("comments", 0);

            userLikes = jpoi.optInt("ulikes", 0);
            userCheckin = jpoi.optInt("ucheckin", 0);

            rating = null;

            // Falls back to null, so a missing "ucomment" key keeps the current userComment
            // instead of clearing it.
            String s = jpoi.optString("ucomment", null);
            if (s != null) userComment = s;

            StringBuffer sb = new StringBuffer();
            JSONArray jpeople = jpoi.optJSONArray("people");
            if (jpeople != null) {
                for (int i = 0; i < jpeople.length(); i++) {
                    if (i > 0) sb.append(",");
                    sb.append(jpeople.optString(i));
                }
            }
            speople = sb.toString();
            loadPeople();
            saveServerInfo();
        }
    }

    /**
     * Overwrites the descriptive fields from server JSON, keeping the lists but replacing their
     * contents, and then writes the row to TABLE_NPOIS through save. A missing category becomes
     * 11.
     */
    public void updateData(JSONObject jpoiData, long lastUpdate) {

        this.name = jpoiData.optString("name", "");
        this.iconPath = "";
        this.description = jpoiData.optString("description", "");
        this.address = jpoiData.optString("address", "");
        this.categoryId = jpoiData.optInt("category", 11);

        // Without a "location" array the new Location keeps its default 0,0 coordinates.
        this.location = new Location("");
        JSONArray jlocation = jpoiData.optJSONArray("location");
        if (jlocation != null) {
            this.location.setLatitude(jlocation.optDouble(0));
            this.location.setLongitude(jlocation.optDouble(1));
        }


        this.rating = null;

        // Reuses existing lists so the old phones and schedules are dropped before the new ones
        // are added.
        if (this.phones != null) this.phones.clear();
        else this.phones = new ArrayList<String>();

        JSONArray jpPhones = jpoiData.optJSONArray("phones");
        for (String o : TJSON.toStringList(jpPhones)) {
            this.phones.add(o);
        }

        if (this.schedules != null) this.schedules.clear();
        else this.schedules = new ArrayList<Schedule>();


        JSONArray jpSchedules = jpoiData.optJSONArray("schedules");
        for (JSONObject o : TJSON.toList(jpSchedules)) {
            this.schedules.add(new Schedule(o));
        }


        // A zero or negative timestamp keeps the previous lastUpdate.
        if (lastUpdate > 0) this.lastUpdate = lastUpdate;


        String zip = jpoiData.optString("zip");
        String city = jpoiData.optString("city");
        // optString gives "" for absent keys, so a missing zip or city is skipped by
        // createAddress.
        createAddress(address, zip, city);

        // Drops the cached schedule text so getSchedule rebuilds it from the new schedules.
        this.schedule = null;

        save();

    }


    public void loadServerInfo() {
        loadServerInfo(false);
    }

    /**
     * Reads counters from TABLE_POIS once per instance unless forced. If no row matches, the
     * fields keep their values; errors are logged and not thrown.
     */
    public void loadServerInfo(boolean force) {
        if (!serverInfoLoaded || force) {
            serverInfoLoaded = true;
            String query = "SELECT id, nlikes, ndislikes, ncheckins, ncomments, ulikes, ucheckin, ucomments, people FROM TABLE_POIS WHERE id = ?";
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, new String[]{id});
                if (cursor.moveToNext()) {

                    nlikes = cursor.getInt(cursor.getColumnIndex("nlikes"));
                    ndislikes = cursor.getInt(cursor.getColumnIndex("ndislikes"));
                    ncheckins = cursor.getInt(cursor.getColumnIndex("ncheckins"));
                    ncomments = cursor.getInt(cursor.getColumnIndex("ncomments"));
                    rating = null;

                    userLikes = cursor.getInt(cursor.getColumnIndex("ulikes"));
                    userCheckin = cursor.getInt(cursor.getColumnIndex("ucheckin"));
                    userComment = cursor.getString(cursor.getColumnIndex("ucomments"));
                    speople = cursor.getString(cursor.getColumnIndex("people"));
                    loadPeople();
                }
            } catch (Throwable e) {
                Log.e(TAG, "Error while getById", e);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * A null or empty speople leaves people empty; "ana,luis" gives [ana, luis].
     */
    private void loadPeople() {
        people.clear();
        if (!TextUtils.isEmpty(speople)) {
            String[] array = speople.split(",");
            if (array != null && array.length > 0)
                for (String s : array) people.add(s);
        }
    }

    /**
     * Upserts into TABLE_POIS: tries an insert first and, if that throws (for example an existing
     * id), updates the row with id removed from the values.
     */
    public void saveServerInfo() {
        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("nlikes", nlikes);
        values.put("ndislikes", ndislikes);
        values.put("ncheckins", ncheckins);
        values.put("ncomments", ncomments);
        values.put("ulikes", userLikes);
        values.put("ucheckin", userCheckin);
        values.put("ucomments", userComment);
        values.put("people", speople);

        SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();

        try {
            db.insertOrThrow("TABLE_POIS", null, values);
        } catch (Throwable e) {
            try {
                values.remove("id");
                db.update("TABLE_POIS", values, "id=?", new String[]{id});
            } catch (Throwable e1) {
                Log.e(TAG, "Error when saveServerInfo");
            }
        }
    }


    /**
     * Upserts the descriptive fields into TABLE_NPOIS by insert, then update on failure. It needs
     * location, phones and schedules to be non-null, and stores the two lists as their toString
     * text.
     */
    public void save() {
        ContentValues values = new ContentValues();

        values.put("id", this.id);
        values.put("name", this.name);
        values.put("description", this.description);
        values.put("icon", this.iconPath);
        values.put("address", this.address);
        values.put("lat", this.location.getLatitude());
        values.put("lng", this.location.getLongitude());
        values.put("categoryId", this.categoryId);
        values.put("phones", this.phones.toString());
        values.put("schedules", this.schedules.toString());
        values.put("updated", this.lastUpdate);

        SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();


        try {
            db.insertOrThrow("TABLE_NPOIS", null, values);
        } catch (Throwable e) {
            try {
                db.update("TABLE_NPOIS", values, "id=?", new String[]{this.id});
            } catch (Throwable e1) {
                Log.e(TAG, "Error when saveServerInfo");
            }
        }
    }

    /**
     * Increments the stored count in SQL and bumps the field only if the statement did not throw.
     */
    public void incComments() {
        SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
        try {
            db.execSQL("UPDATE TABLE_POIS SET ncomments = ncomments + 1 WHERE id = ?", new String[]{id});
            ncomments++;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getDistance() {
        return distance;
    }

    /**
     * Checks TABLE_NPOIS first so data saved by updateData wins, then falls back to Poi in the
     * other database; returns null when neither has the id.
     */
    public static PointOfInterest find(String poiId) {
        PointOfInterest poi = null;
        SQLiteDatabase db;
        db = WritableDatabaseHelper.getInstance().getWritableDatabase();
        poi = findInternal(poiId, db, "TABLE_NPOIS");
        if (poi == null) {
            db = DatabaseHelper.getDB();
            poi = findInternal(poiId, db, "Poi");
        }
        return poi;
    }

    /**
     * Reads only the first matching row; errors are logged and give null.
     */
    private static PointOfInterest findInternal(String poiId, SQLiteDatabase db, String table) {
        PointOfInterest poi = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + table + " WHERE id=?", new String[]{poiId});
            if (cursor.moveToNext()) {
                poi = new PointOfInterest(cursor);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Bad Id findInternal. " + poiId);
        } catch (Throwable e) {
            Log.e(TAG, "Error in findInternal", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return poi;
    }


    /**
     * Unions stage-linked ids from Poi/StagePoi with box-matched ids from POIS_ADDED, the set
     * removing duplicates, then loads them through listAllInList, which reads only Poi. A failure
     * in either query is logged and the other still contributes.
     */
    public static List<PointOfInterest> listAddedPointOfInterest(String stageId, TBoundingBox bb) {
        Set<String> ids = new HashSet<String>();
        SQLiteDatabase db = DatabaseHelper.getDB();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(QUERY_ADDED_POIS_BY_STAGEID, new String[]{stageId});
            while (cursor.moveToNext()) {
                String newId = cursor.getString(cursor.getColumnIndex("id"));
                ids.add(newId);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error in listAllPointOfInterestByStage", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        db = WritableDatabaseHelper.getInstance().getWritableDatabase();
        cursor = null;
        try {
            cursor = db.rawQuery(QUERY_ADDED_POIS_BY_BOUNDING_BOX, new String[]{
                    Double.toString(bb.minlat),
                    Double.toString(bb.minlng),
                    Double.toString(bb.maxlat),
                    Double.toString(bb.maxlng)
            });
            while (cursor.moveToNext()) {
                String newId = cursor.getString(cursor.getColumnIndex("poiId"));
                ids.add(newId);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error in listAllPointOfInterestByStage", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return PointOfInterest.listAllInList(ids.toArray(new String[ids.size()]));
    }


    /**
     * Queries TABLE_NPOIS before Poi, so for an id in both the TABLE_NPOIS version is kept. The
     * limit applies to each table, so limit 10 can return up to 20 points.
     */
    public static List<PointOfInterest> listAllPoisInBoundingBox(TBoundingBox bb, String category, int limit) {
        List<PointOfInterest> res = new ArrayList<PointOfInterest>();
        SQLiteDatabase db;

        db = WritableDatabaseHelper.getInstance().getWritableDatabase();
        listAllPoisInBoundingBoxInternal(bb, category, limit, db, "TABLE_NPOIS", res);

        db = DatabaseHelper.getDB();
        listAllPoisInBoundingBoxInternal(bb, category, limit, db, "Poi", res);

        return res;
    }


    /**
     * Chooses the query by input: category only when bb is null, box only when category is empty,
     * or box plus category. With bb and category both null no query runs and nothing is added.
     */
    private static void listAllPoisInBoundingBoxInternal(TBoundingBox bb, String category, int limit, SQLiteDatabase db, String table, List<PointOfInterest> res) {
        Cursor cursor = null;

        String sLimit = "";
        // Locale.US keeps the digits ASCII in the SQL text.
        if (limit > 0) sLimit = String.format(Locale.US, " limit %d", limit);

        try {
            if (bb == null) {
                if (category != null) {
                    String query = "SELECT * FROM " + table + " WHERE categoryId=?" + sLimit;
                    cursor = db.rawQuery(query, new String[]{category});
                }
            } else {
                if (TextUtils.isEmpty(category)) {
                    String query = "SELECT * FROM " + table + " WHERE lat>? AND lng>? AND lat<? AND lng<?" + sLimit;
                    cursor = db.rawQuery(query,
                            new String[]{
                                    Double.toString(bb.minlat),
                                    Double.toString(bb.minlng),
                                    Double.toString(bb.maxlat),
                                    Double.toString(bb.maxlng)
                            });
                } else {
                    String query = "SELECT * FROM " + table + " WHERE lat>? AND lng>? AND lat<? AND lng<? AND categoryId=?" + sLimit;
                    cursor = db.rawQuery(query,
                            new String[]{
                                    Double.toString(bb.minlat),
                                    Double.toString(bb.minlng),
                                    Double.toString(bb.maxlat),
                                    Double.toString(bb.maxlng),
                                    category
                            });
                }
            }
            // Skips rows whose id is already in res, with a linear scan per row.
            while (cursor.moveToNext()) {
                PointOfInterest poi = new PointOfInterest(cursor);
                if (!existsPoiInList(poi, res)) {
                    res.add(poi);
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, "Error in listAllPoisInBoundingBox", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same table order and filters as listAllPoisInBoundingBox, but it collects unique non-empty
     * ids and has no limit.
     */
    public static List<String> listIdsInBoundingBox(TBoundingBox bb, String category) {
        List<String> res = new ArrayList<String>();
        SQLiteDatabase db;

        db = WritableDatabaseHelper.getInstance().getWritableDatabase();
        listIdsInBoundingBoxInternal(bb, category, db, "TABLE_NPOIS", res);

        db = DatabaseHelper.getDB();
        listIdsInBoundingBoxInternal(bb, category, db, "Poi", res);

        return res;
    }

    private static void listIdsInBoundingBoxInternal(TBoundingBox bb, String category, SQLiteDatabase db, String table, List<String> res) {
        Cursor cursor = null;

        try {
            if (bb == null) {
                if (category != null) {
                    String query = "SELECT id FROM " + table + " WHERE categoryId=?";
                    cursor = db.rawQuery(query, new String[]{category});
                }
            } else {
                if (TextUtils.isEmpty(category)) {
                    String query = "SELECT * FROM " + table + " WHERE lat>? AND lng>? AND lat<? AND lng<?";
                    cursor = db.rawQuery(query,
                            new String[]{
                                    Double.toString(bb.minlat),
                                    Double.toString(bb.minlng),
                                    Double.toString(bb.maxlat),
                                    Double.toString(bb.maxlng)
                            });
                } else {
                    String query = "SELECT * FROM " + table + " WHERE lat>? AND lng>? AND lat<? AND lng<? AND categoryId=?";
                    cursor = db.rawQuery(query,
                            new String[]{
                                    Double.toString(bb.minlat),
                                    Double.toString(bb.minlng),
                                    Double.toString(bb.maxlat),
                                    Double.toString(bb.maxlng),
                                    category
                            });
                }
            }
            TCursor tcursor = new TCursor(cursor);

            while (tcursor.moveToNext()) {
                String id = tcursor.getString("id");
                // Empty ids are dropped; contains keeps each id once, with TABLE_NPOIS ids added
                // first.
                if (!TextUtils.isEmpty(id) && !res.contains(id)) {
                    res.add(id);
                }
            }


        } catch (Throwable e) {
            Log.e(TAG, "Error in listAllPoisInBoundingBox", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Compares by id only, as equals does.
     */
    private static boolean existsPoiInList(PointOfInterest poi, List<PointOfInterest> res) {
        for (PointOfInterest p : res)
            if (p.id.equals(poi.id)) return true;
        return false;
    }


    /**
     * Uses the stage polyline's bounding box, with no category and no limit.
     */
    public static List<PointOfInterest> listAllPoisInStage(Stage stage) {
        return listAllPoisInBoundingBox(stage.bbpolyline.getTBoundingBox(), null, 0);
    }

    /**
     * Adds the stage-linked count from Poi/StagePoi to the box count from POIS_ADDED without
     * removing overlap, so a point matched by both queries counts twice, unlike
     * listAddedPointOfInterest. A failed query contributes 0.
     */
    public static int countAddedPoisInBoundingBox(String stageId, TBoundingBox bb) {
        int n = 0;
        SQLiteDatabase db = DatabaseHelper.getDB();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(QUERY_ADDED_POIS_BY_STAGEID_COUNT, new String[]{stageId});
            if (cursor.moveToNext()) {
                n = cursor.getInt(cursor.getColumnIndex("n"));
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error in listAllPoisInStage", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        db = WritableDatabaseHelper.getInstance().getWritableDatabase();
        cursor = null;
        try {
            cursor = db.rawQuery(QUERY_ADDED_POIS_BY_BOUNDING_BOX_COUNT, new String[]{Double.toString(bb.minlat), Double.toString(bb.minlng), Double.toString(bb.maxlat), Double.toString(bb.maxlng)});
            if (cursor.moveToNext()) {
                n += cursor.getInt(cursor.getColumnIndex("n"));
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error in listAllPoisInStage", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return n;
    }


    /**
     * Null or empty input returns the shared EMPTY_LIST. Otherwise one IN query with a placeholder
     * per id reads rows from Poi only; ids with no row are simply absent from the result.
     */
    public static List<PointOfInterest> listAllInList(String[] pois) {
        List<PointOfInterest> res;

        if (pois == null || pois.length == 0) {
            res = EMPTY_LIST;
        } else {
            res = new ArrayList<PointOfInterest>();
            SQLiteDatabase db = DatabaseHelper.getDB();

            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * From Poi WHERE id IN (" + WritableDatabaseHelper.makePlaceholders(pois.length) + ")", pois);
                while (cursor.moveToNext()) {
                    PointOfInterest poi = new PointOfInterest(cursor);
                    res.add(poi);
                }
            } catch (Throwable e) {
                Log.e(TAG, "Error in listAllPointsOfInterestPerCategory", e);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return res;
    }


    /**
     * Promos sort before non-promos; otherwise nearer first, so distances 120 and 300 give -180
     * and a comes first.
     */
    @Override
    public int compare(PointOfInterest a, PointOfInterest b) {
        if (a.isPromo() != b.isPromo()) return a.isPromo() ? -1 : 1;
        return Long.valueOf(a.getDistance() - b.getDistance()).intValue();
    }

    /**
     * Two points are equal when their ids match; any other type or null gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean eq = false;
        if (o != null && o instanceof PointOfInterest) {
            eq = this.id.equals(((PointOfInterest) o).id);
        }
        return eq;
    }
}
