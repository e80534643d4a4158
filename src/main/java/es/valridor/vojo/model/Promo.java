/*
 * Holds one promotion or offer and caches it in the SQLite table TABLE_PROMOS. A Promo can be
 * built from server JSON, from a Bundle of string extras, or from a cursor row. getList parses a
 * JSON array and saves each item as it goes. save inserts a row and falls back to an update by id.
 * Almost every query keeps only rows whose toDate is later than the current time, so expired rows
 * are filtered when read rather than deleted. updatePromosForPoi deletes a POI's stored ids that
 * are missing from a given list. The display helpers choose the promo look when type is TYPE_PROMO
 * and the offer look otherwise.
 */
package es.valridor.vojo.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import es.valridor.lib.db.TCursor;
import es.valridor.lib.lang.TString;
import es.valridor.lib.location.TBoundingBox;
import es.valridor.lib.util.TDate;
import es.valridor.vojo.VServer;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.db.DatabaseHelper;
import es.valridor.vojo.db.WritableDatabaseHelper;
import es.valridor.vojoapp.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.BoundingBox;

public class Promo {
    private static final String TAG = Promo.class.getName();

    /**
     * Values stored in the type column; listOffers queries with TYPE_OFFER, and isPromo compares
     * against TYPE_PROMO.
     */
    public static Integer TYPE_PROMO = 1;
    public static Integer TYPE_OFFER = 2;

    public String id;
    public String poiId;
    /**
     * Stored as epoch milliseconds in fromDate and toDate; the queries compare toDate with
     * System.currentTimeMillis().
     */
    public Date from;
    public Date to;
    public String title;
    public String text;
    /**
     * File name of the picture on the server; pictureURL caches the URL that getPictureURL derives
     * from it.
     */
    private String image;
    private String pictureURL;
    public double lat;
    public double lng;
    public Integer type;
    public Integer offerType;
    public Integer amount;
    public Double discount;
    public Double price;
    /**
     * The JSON and Bundle constructors set this to epoch zero; only the cursor constructor
     * restores a stored value.
     */
    public Date checkin;
    /**
     * Milliseconds timestamp taken when a Promo is parsed from JSON, 0 for one built from a
     * Bundle, and the stored value for one read from the database.
     */
    public long updated;
    public Schedule schedule;

    public long lastRequestTime;

    /**
     * Missing keys take the org.json opt defaults: "" for strings, 0 for ints and NaN for lat,
     * lng, discount and price. image stays null when there is no picture object; save later stores
     * it as "".
     */
    public Promo(JSONObject json) {
        id = json.optString("_id");
        poiId = json.optString("poi");
        from = VojoUtil.mongoDateFormater(json.optString("from"));
        to = VojoUtil.mongoDateFormater(json.optString("to"));
        title = json.optString("title");
        text = json.optString("description");
        JSONObject picture = json.optJSONObject("picture");
        if (picture != null) {
            image = picture.optString("picture");
        }
        lat = json.optDouble("lat");
        lng = json.optDouble("lng");
        type = json.optInt("type");
        offerType = json.optInt("offerType");
        amount = json.optInt("amount");
        discount = json.optDouble("discount");
        price = json.optDouble("price");
        checkin = new Date(0);
        updated = System.currentTimeMillis();
        JSONObject js = json.optJSONObject("schedule");
        if (js != null) {
            schedule = new Schedule (js);
        }
    }

    /**
     * Every extra is read as a string and converted. Dates are parsed as seconds. When "type" is
     * absent the default 2 is used, so the item is treated as an offer.
     */
    public Promo(Bundle bundle) {
        id = bundle.getString("promo", "");
        poiId = bundle.getString("poi", "");
        from = TString.toDateFromSeconds(bundle.getString("dfrom"));
        to = TString.toDateFromSeconds(bundle.getString("dto"));
        title = bundle.getString("title", "");
        text = bundle.getString("text", "");
        image = bundle.getString("picture", "");
        lat = TString.toDouble(bundle.getString("lat"), 0.0);
        lng = TString.toDouble(bundle.getString("lng"), 0.0);
        type = TString.toInteger(bundle.getString("type"), 2);
        offerType = TString.toInteger(bundle.getString("offerType"), 0);
        amount = TString.toInteger(bundle.getString("amount"), 0);
        discount = TString.toDouble(bundle.getString("discount"), 0.0);
        price = TString.toDouble(bundle.getString("price"), 0.0);
        checkin = new Date(0);
        updated = 0;
    }

    /**
     * Column names match the keys written by save. A Promo saved without a schedule stores "", and
     * new JSONObject("") throws JSONException; that exception is swallowed, so schedule stays
     * null.
     */
    public Promo(Cursor pcursor) {
        TCursor cursor = new TCursor(pcursor);
        id = cursor.getString("id");
        poiId = cursor.getString("poiId");
        from = new Date(cursor.getLong("fromDate"));
        to = new Date(cursor.getLong("toDate"));
        title = cursor.getString("title");
        text = cursor.getString("text");
        image = cursor.getString("image");
        lat = cursor.getDouble("lat");
        lng = cursor.getDouble("lng");
        type = cursor.getInt("type");
        offerType = cursor.getInt("offerType");
        amount = cursor.getInt("amount");
        discount = cursor.getDouble("discount");
        price = cursor.getDouble("price");
        checkin = new Date(cursor.getLong("checkin"));
        updated = cursor.getLong("updated");
        String mschedule = cursor.getString("schedule");
        if (mschedule != null) {
            try {
                JSONObject o = new JSONObject(mschedule);
                schedule = new Schedule (o);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Copies every field except lat, lng, checkin and schedule. The cached pictureURL is
     * cleared, so it is resolved again from the new image.
     */
    public void update(Promo p) {
        id = p.id;
        poiId = p.poiId;
        from = p.from;
        to = p.to;
        title = p.title;
        text = p.text;
        image = p.image;
        pictureURL = null;
        type = p.type;
        offerType = p.offerType;
        amount = p.amount;
        discount = p.discount;
        price = p.price;
        updated = p.updated;
    }

    /**
     * Resolved lazily and only once. The result stays null while image is null or empty, and
     * update() resets it.
     */
    public String getPictureURL() {
        if (pictureURL == null && !TextUtils.isEmpty(image)) {
            pictureURL =  VServer.staticFile(image);
        }
        return pictureURL;
    }

    public boolean hasCheckin() {
        return TDate.isValid(checkin);
    }

    /**
     * Both from and to must be non-null, because their getTime() is written. The method also
     * changes this object by turning a null text or image into "". The schedule is stored through
     * Schedule.toString(), which the cursor constructor parses back.
     */
    public boolean save(Context c) {

        text = text == null ? "" : text;
        image = image == null ? "" : image;

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("poiId", poiId);
        values.put("title", title);
        values.put("text", text);
        values.put("image", image);
        values.put("lat", lat);
        values.put("lng", lng);
        values.put("fromDate", from.getTime());
        values.put("toDate", to.getTime());
        values.put("type", type);
        values.put("offerType", offerType);
        values.put("amount", amount);
        values.put("discount", discount);
        values.put("price", price);
        values.put("checkin", checkin.getTime());
        values.put("updated", updated);
        values.put("schedule", schedule == null ? "" : schedule.toString());

        SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
        long theid;
        try {
            theid = db.insertOrThrow("TABLE_PROMOS", null, values);
        } catch (Throwable e) {
            // Row already exists: update it instead
            theid = db.update("TABLE_PROMOS", values, "id = ?", new String[]{id});
        }
        // theid is the new row id after an insert, or the number of rows changed after an update.
        // Either value is above 0 on success, so an update that matches no row returns false.
        return theid > 0;
    }

    /**
     * Errors are logged and not thrown, so callers cannot tell whether a row was removed.
     */
    public void delete() {
        try {
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
            db.delete("TABLE_PROMOS", "id = ?", new String[]{id});
        } catch (Throwable e) {
            Log.e(TAG, "Error while Promo.delete", e);
        }
    }


    /**
     * Any type other than TYPE_PROMO, including a missing or unknown one, gets the offer look in
     * the helpers below.
     */
    public boolean isPromo() {
        return type == TYPE_PROMO;
    }


    /**
     * A promo shows its schedule, or "" if it has none. An offer shows the time left until to,
     * clamped at zero. For example, an offer that ended 90 s ago gives diff -90000, which becomes
     * 0. An offer whose to is epoch zero gets "".
     */
    public CharSequence getSubtitle(Context c) {
        CharSequence tsubtitle = "";
        if (isPromo()) {
            if (schedule != null) {
                tsubtitle = schedule.toString (c);
            }
        } else {
            if (to.getTime() > 0) {
                long diff = to.getTime() - System.currentTimeMillis();
                if (diff < 0) diff = 0;
                tsubtitle = c.getString(R.string.offer_subtitle_with_parameters, VojoUtil.cronoTime(diff));
            }
        }
        return tsubtitle;
    }

    public int getBackgroundResource() {
        int tbackground;
        if (isPromo()) {
            tbackground = R.color.promo_bgcolor;
        } else {
            tbackground = R.color.offer_bgcolor;
        }
        return tbackground;
    }

    public int getIcon() {
        int ticon;
        if (isPromo()) {
            ticon = R.drawable.ico_promo_white;
        } else {
            ticon = R.drawable.ico_offer_white;
        }
        return ticon;
    }

    public int getColorIcon() {
        int ticon;
        if (isPromo()) {
            ticon = R.drawable.ico_promo_color;
        } else {
            ticon = R.drawable.ico_offer_color;
        }
        return ticon;
    }

    public int getImage() {
        int timage;
        if (isPromo()) {
            timage = R.drawable.bg_promo;
        } else {
            timage = R.drawable.bg_offer;
        }
        return timage;
    }

    /**
     * A null array gives an empty list. Each element is written to the database before it is
     * added, so the returned items are already cached.
     */
    public static List<Promo> getList(Context context, JSONArray jarray) {

        List<Promo> promos = new ArrayList<>();

        if (jarray != null) {
            for (int i = 0; i < jarray.length(); i++) {
                Promo p = new Promo(jarray.optJSONObject(i));
                p.save(context);
                promos.add(p);
            }
        }

        return promos;

    }

    /**
     * Returns null for a null id, when no row matches, or on a database error, which is only
     * logged. If several rows match, only the first is used.
     */
    public static Promo find(String promoId) {
        if (promoId == null) return null;

        Promo r = null;
        SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM TABLE_PROMOS WHERE id=?",
                    new String[]{promoId});

            if (cursor.moveToNext()) {
                r = new Promo(cursor);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error in listOffersInBoundingBox", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return r;
    }


    /**
     * Deletes the rows one id at a time. If one delete throws, the remaining ids are skipped and
     * the error is logged.
     */
    private static void delete(List<String> list) {

        if (list == null || list.isEmpty() ) return;

        try {
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();

            for (String id : list) {
                db.delete("TABLE_PROMOS", "id = ?", new String[]{id});
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error while Promo.delete", e);
        }
    }


    /**
     * Returns only unexpired rows of TYPE_OFFER, sorted by latest expiry first. A size below 10 is
     * raised to 10 and a negative skip becomes 0. For example, size 5 and skip -3 give LIMIT 10
     * OFFSET 0. Both values are ints, so building the SQL by concatenation is limited to numbers.
     */
    public static List<Promo> listOffers (int size, int skip) {

        List<Promo> promos = new ArrayList<Promo>();

        String sql = "SELECT * from TABLE_PROMOS WHERE type=? AND toDate > ? ORDER BY toDate DESC LIMIT "
                + (Math.max(10, size)) + " OFFSET " + Math.max(0, skip);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
            cursor = db.rawQuery(sql, new String[]{Integer.toString(TYPE_OFFER), Long.toString(System.currentTimeMillis()) });
            while (cursor.moveToNext()) {
                Promo p = new Promo(cursor);
                promos.add(p);
            }

        } catch (Throwable e) {
            Log.e(TAG, "Error while Promo.listAll", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return promos;
    }


    /**
     * Returns every unexpired row for the POI, promos and offers alike, in no defined order.
     */
    public static List<Promo> listByPoi (String id) {

        List<Promo> promos = new ArrayList<Promo>();

        String sql = "SELECT * from TABLE_PROMOS WHERE poiId=? AND toDate > ?";

        Cursor cursor = null;
        try {
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
            cursor = db.rawQuery(sql, new String[]{id, Long.toString(System.currentTimeMillis())});
            while (cursor.moveToNext()) {
                Promo p = new Promo(cursor);
                promos.add(p);
            }

        } catch (Throwable e) {
            Log.e(TAG, "Error while Promo.listAllByPoi", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return promos;
    }

    /**
     * Counts with the same filter as listByPoi, so the result matches that list's size. It returns
     * 0 when no row matches or on an error.
     */
    public static int countByPoi (String id) {
        String sql = "SELECT count(*) n from TABLE_PROMOS WHERE poiId=? and toDate > ?";

        int n = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
            cursor = db.rawQuery(sql, new String[]{id, Long.toString(System.currentTimeMillis()) });

            if (cursor.moveToNext()) {
                n = cursor.getInt(cursor.getColumnIndex("n"));
            }

        } catch (Throwable e) {
            Log.e(TAG, "Error while Promo.listAllByPoi", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return n;
    }

    /**
     * Uses >= where the other queries use >, so a row expiring at exactly the current millisecond
     * still counts as stored.
     */
    private static List<String> listIdsByPoiId (String poiId) {

        List<String> promos = new ArrayList<String>();

        String sql = "SELECT id from TABLE_PROMOS WHERE poiId=? AND toDate >= ?";

        Cursor cursor = null;
        try {
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
            cursor = db.rawQuery(sql, new String[]{poiId, Long.toString(System.currentTimeMillis())});
            while (cursor.moveToNext()) {
                promos.add(cursor.getString(cursor.getColumnIndex("id")));
            }

        } catch (Throwable e) {
            Log.e(TAG, "Error while Promo.listAll", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return promos;
    }


    /**
     * The bounds are strict, so a point lying exactly on an edge of the box is left out.
     */
    public static List<Promo> listAllInBoundingBox(BoundingBox bb) {
        List<Promo> promos = new ArrayList<Promo>();

        SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM TABLE_PROMOS WHERE lat > ? and lng > ? and lat < ? and lng < ? AND toDate > ?",
                    new String[]{Double.toString(bb.minLatitude), Double.toString(bb.minLongitude),
                            Double.toString(bb.maxLatitude), Double.toString(bb.maxLongitude),
                            Long.toString(System.currentTimeMillis())});
            while (cursor.moveToNext()) {
                promos.add(new Promo(cursor));
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error in listOffersInBoundingBox", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return promos;
    }


    /**
     * Reads through DatabaseHelper.getDB() rather than the writable helper. It uses the same
     * strict bounds and expiry filter as listAllInBoundingBox.
     */
    public static int countAllInBoundingBox(TBoundingBox bb) {

        int n = 0;
        SQLiteDatabase db = DatabaseHelper.getDB();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT count(*) n FROM TABLE_PROMOS WHERE lat > ? and lng > ? and lat < ? and lng < ? AND toDate > ?",
                    new String[]{Double.toString(bb.minlat), Double.toString(bb.minlng),
                            Double.toString(bb.maxlat), Double.toString(bb.maxlng),
                            Long.toString(System.currentTimeMillis())});
            if (cursor.moveToNext()) {
                n = cursor.getInt(cursor.getColumnIndex("n"));
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error in listAllPoisInStage", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return n;
    }

    /**
     * A null or empty promoIds list returns at once, so nothing is deleted for that POI. For
     * example, stored [a, b, c] and given [b, d] leave [a, c], which are then deleted; d is
     * ignored.
     */
    public static void updatePromosForPoi (String poiId, List<String> promoIds) {
        if (promoIds == null || promoIds.size() == 0) return;

        List<String> savedPromos = listIdsByPoiId(poiId);

        if (savedPromos.size() > 0) {
            // Remove stored promos that are no longer in the given list
            for (String id : promoIds) {
                savedPromos.remove(id);
            }
            Promo.delete(savedPromos);
        }
    }


    /**
     * GROUP BY makes each POI id appear once. Any unexpired row counts, whatever its type.
     */
    public static List<String> listPoisWithOffers() {

        List<String> pois = new ArrayList<String>();
        String sql = "SELECT poiId from TABLE_PROMOS WHERE toDate > ? GROUP BY poiId";

        Cursor cursor = null;
        try {
            SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
            cursor = db.rawQuery(sql, new String[]{Long.toString(System.currentTimeMillis())});

            while (cursor.moveToNext()) {
                String id =  cursor.getString(cursor.getColumnIndex("poiId"));
                pois.add(id);
            }

        } catch (Throwable e) {
            Log.e(TAG, "Error while Promo.listAllByPoi", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return pois;
    }
    /**
     * There is no GROUP BY here, so a POI appears once per matching row and may appear several
     * times.
     */
    public static List<String> listPoisInBoundingBox(TBoundingBox bb) {
        List<String> res = new ArrayList<String>();

        SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT poiId FROM TABLE_PROMOS WHERE lat > ? and lng > ? and lat < ? and lng < ? AND toDate > ? ",
                    new String[]{Double.toString(bb.minlat), Double.toString(bb.minlng),
                            Double.toString(bb.maxlat), Double.toString(bb.maxlng),
                            Long.toString(System.currentTimeMillis()) });
            while (cursor.moveToNext()) {
                res.add(cursor.getString(cursor.getColumnIndex("poiId")));
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error in listOffersInBoundingBox", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;

    }
}
