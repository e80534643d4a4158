/*
 * Keeps the app's small persistent state in one private SharedPreferences file: the last known
 * location, the signed-in user, the current trip and tracking totals, unread counters, sync
 * markers and assorted on/off flags. Each preference accessor is static and reopens the same file
 * through getSP, so the class holds no state of its own between calls. Writers open an editor, put
 * one or more keys and finish with commit. Readers supply their own default when a key is missing,
 * and those defaults decide how a fresh install behaves. Values that SharedPreferences cannot hold
 * directly are converted on the way in and out: coordinates become floats and fractional tracking
 * figures become hundredths in longs. getCacheDir stands apart and picks and creates a cache
 * directory on storage.
 */
package es.valridor.vojo;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Environment;

import es.valridor.vojo.model.TrackSection;
import es.valridor.vojo.model.TrackingData;
import es.valridor.vojo.model.User;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * All members are static, so callers pass a Context on every call instead of holding an instance.
 */
public class VojoPrefs {

	/**
	 * Name of the single preferences file that getSP opens for every read and write in this class.
	 */
	static private final String PREFERENCES_FILE = "prefs";
	
	public static final int DEFAULT_MEDIA_CYCLE_TIME = 2000;

	/**
	 * These strings are the keys actually written to disk. Renaming a constant is harmless, but
	 * changing its string value makes data already saved under the old key unreachable.
	 */
	private static final String P_LAST_LATITUDE = "p_last_latitude";
	private static final String P_LAST_LONGITUDE = "p_last_longitude";
	private static final String P_LAST_LOCATION_ACCURACY = "p_last_location_accuracy";
	private static final String P_LAST_LOCATION_TIME = "p_last_location_time";
	private static final String P_POSITION_UPDATER_ACTION = "p_postion_updater_action";
	private static final String P_USER_LOGGED_IN = "p_user_loggedin";
	private static final String P_USER_FAKE_LOGGED_IN = "p_user_fake_loggedin";
	private static final String P_USER_NAME = "p_user_name";
	private static final String P_USER_EMAIL = "p_user_email";
	private static final String P_USER_CITY = "p_user_city";
	private static final String P_USER_COUNTRY = "p_user_country";
	private static final String P_USER_COUNTRY_CODE = "p_user_countryc";
	private static final String P_USER_FACEBOOKID = "p_user_facebookid";
	private static final String P_USER_CREATION_DATE = "p_user_creation";
	private static final String P_USER_ID = "p_user_id";
	private static final String P_ROUTE_TRIP_ID = "p_r_tripid";
	private static final String P_ROUTE_WAY_ID = "p_r_wayid";
	private static final String P_UNREAD_MESSAGES = "p_unread_messages";
	private static final String P_UNREAD_PROMOS = "p_unread_promos";
	private static final String P_PUSH_ID = "p_push_id";
	private static final String P_PROMO_LAST_UPDATE = "p_promo_last_update";
	private static final String P_MESSAGE_LAST_UPDATE = "p_msg_last_update";
	private static final String P_VERSION = "p_version";
	private static final String P_FB_PUBLISH = "p_publish_fb";

	public static final String GEO_ID = "YOUR_GEO_ID";
	public static final String GEO_SECRET = "YOUR_GEO_SECRET";


	/**
	 * Keys for the tracking snapshot, shared by readTrackingData and saveTrackingData. The TS keys
	 * hold the second section (trackingData.ts), and the others hold the whole-track totals.
	 */
	private static final String P_TRACKING_TRIP = "p_tracking_trip";
	private static final String P_TRACKING_STAGE = "p_tracking_stage";
	private static final String P_TRACKING_UPDATE_TIME = "p_tracking_last_update";
	private static final String P_TRACKING_LAT = "p_tracking_lat";
	private static final String P_TRACKING_LNG = "p_tracking_lng";
	private static final String P_TRACKING_DISTANCE = "p_tracking_distance";
	private static final String P_TRACKING_TIME = "p_tracking_time";
	private static final String P_TRACKING_DESCENT = "p_tracking_descent";
	private static final String P_TRACKING_RISING = "p_tracking_rising";
	private static final String P_TRACKING_LAST_SPEED = "p_tracking_last_speed";
	private static final String P_TRACKING_STAGE_DISTANCE = "p_tracking_stage_distance";
	private static final String P_TRACKING_TS_DISTANCE = "p_tracking_ts_distance";
	private static final String P_TRACKING_TS_TIME = "p_tracking_ts_time";
	private static final String P_TRACKING_TS_DESCENT = "p_tracking_ts_descent";
	private static final String P_TRACKING_TS_RISING = "p_tracking_ts_rising";
	private static final String P_TRACKING_RUNNING = "p_tracking_running";
	private static final String P_IS_USER_VISIBLE = "p_is_visible";
	private static final String P_IS_SETUP_ALARM = "p_setup_alarm";
	private static final String P_IS_SETUP_FRIENDLIST = "p_setup_friendlist.";
	private static final String P_IS_FIRST_LOC_SENT = "p_first_loc_sent";
	private static final String P_IS_FIRST_TUTORIAL = "p_first_tutorial"; 
	
	/**
	 * A null location is silently skipped. Latitude and longitude are narrowed from double to
	 * float because SharedPreferences has no double type, and the same four keys are written in
	 * one commit.
	 */
	public static void saveLastLocation(Context context, Location loc){
		if (loc != null){
			getEdit(context).putFloat(P_LAST_LATITUDE, Double.valueOf(loc.getLatitude()).floatValue()).
				putFloat(P_LAST_LONGITUDE, Double.valueOf(loc.getLongitude()).floatValue()).
				putFloat(P_LAST_LOCATION_ACCURACY, loc.getAccuracy()).
				putLong(P_LAST_LOCATION_TIME, loc.getTime()).commit();	
		}
	}
	
	/**
	 * Every value falls back to zero when nothing was saved, so a never-saved location comes back
	 * at 0,0 with time 0 rather than as null. The floats stored by saveLastLocation are widened
	 * back to double here.
	 */
	public static Location readLastLocation(Context context){
		
		SharedPreferences sp =  getSP(context);
		
		double latitude = sp.getFloat(P_LAST_LATITUDE, 0.0F);
		double longitude = sp.getFloat(P_LAST_LONGITUDE, 0.0F);
		float accuracy = sp.getFloat(P_LAST_LOCATION_ACCURACY, 0.0F);
		long time = sp.getLong(P_LAST_LOCATION_TIME, 0L);
		
		// "V" is only the provider name given to the Location object. The coordinates are copied
		// in below.
		Location ret = new Location("V");
		ret.setLatitude(latitude);
		ret.setLongitude(longitude);
		ret.setAccuracy(accuracy);
		ret.setTime(time);
		return ret;
	}
	
	public static void savePositionUpdaterAction(Context context, String action) {
		getEdit(context).putString(P_POSITION_UPDATER_ACTION, action).commit();		
	}
	
	/**
	 * Returns an empty string when no action has been saved.
	 */
	public static String readPositionUpdaterAction(Context context) {
		return getSP(context).getString(P_POSITION_UPDATER_ACTION, "");
	}
	
	public static VojoContext readContext(Context context) {
		
		return new VojoContext();
		
	}
	
	/**
	 * Writes all user fields and both login flags in one commit, so a reader sees either the old
	 * user or the new one, not a mix.
	 */
	public static void saveUser(Context context, User user) {
		getEdit(context).
			putString(P_USER_NAME, user.name).
			putString(P_USER_EMAIL, user.email).
			putString(P_USER_CITY, user.city).
			putString(P_USER_COUNTRY, user.country).
			putString(P_USER_COUNTRY_CODE, user.countryCode).
			putString(P_USER_FACEBOOKID, user.facebookId).
			putLong(P_USER_CREATION_DATE, user.creation).
			putString(P_USER_ID, user._id).
			putBoolean(P_USER_LOGGED_IN, user.registered).
			putBoolean(P_USER_FAKE_LOGGED_IN, user.fakeRegistered).
			commit();
	}
	
	public static User readUser(Context context) {
		SharedPreferences sp =  getSP(context);
		String name = sp.getString(P_USER_NAME, "");
		String email = sp.getString(P_USER_EMAIL, "");
		String city = sp.getString(P_USER_CITY, "");
		String country = sp.getString(P_USER_COUNTRY, "");
		String countryCode = sp.getString(P_USER_COUNTRY_CODE, "");
		String facebookId = sp.getString(P_USER_FACEBOOKID, "");
		// -1 marks a user whose creation time was never saved. After clearUser this key holds 0
		// instead.
		long creation = sp.getLong(P_USER_CREATION_DATE, -1L);
		String id = sp.getString(P_USER_ID, "");
		
		// The login flags are not constructor arguments and are set on the returned object
		// afterwards.
		User ret = new User(id, name, email, facebookId, city, country, countryCode, 1, creation, -1L);
		ret.registered = sp.getBoolean(P_USER_LOGGED_IN, false);
		ret.fakeRegistered = sp.getBoolean(P_USER_FAKE_LOGGED_IN, false);
		
		return ret;
	}
	
	/**
	 * Overwrites the user keys with empty values instead of removing them. Afterwards readUser
	 * returns an empty user that is neither registered nor fake-registered, with creation 0.
	 */
	public static void clearUser(Context context) {
		getEdit(context).
			putString(P_USER_NAME, "").
			putString(P_USER_EMAIL, "").
			putString(P_USER_CITY, "").
			putString(P_USER_COUNTRY, "").
			putString(P_USER_COUNTRY_CODE, "").
			putString(P_USER_FACEBOOKID, "").
			putLong(P_USER_CREATION_DATE, 0L).
			putString(P_USER_ID, "").
			putBoolean(P_USER_LOGGED_IN, false).
			putBoolean(P_USER_FAKE_LOGGED_IN, false).
			commit();
	}

	/**
	 * Relies on the TrackingData constructor having already created lastLocation, allTrack and ts,
	 * since their fields are assigned directly below.
	 */
	public static TrackingData readTrackingData(Context context){
		SharedPreferences sp =  getSP(context);
		
		TrackingData trackingData = new TrackingData();
		
		trackingData.tripId =  sp.getString(P_TRACKING_TRIP, "");
		trackingData.stageId = sp.getString(P_TRACKING_STAGE, "");
		trackingData.stageDistance = sp.getLong(P_TRACKING_STAGE_DISTANCE, 0L);	

		trackingData.lastUpdateTime = sp.getLong(P_TRACKING_UPDATE_TIME, 0L);
		trackingData.lastLocation.setLatitude(sp.getFloat(P_TRACKING_LAT,  0.0F));
		trackingData.lastLocation.setLongitude(sp.getFloat(P_TRACKING_LNG,  0.0F));

		TrackSection trackSection = trackingData.allTrack;
		trackSection.distance = sp.getLong(P_TRACKING_DISTANCE, 0L);	
		trackSection.time = sp.getLong(P_TRACKING_TIME, 0L);
		// Speed, descent and rise are stored as hundredths in a long and divided by 100 here. For
		// example, a stored 346 becomes 3.46.
		trackSection.lastSpeed = ((double) sp.getLong(P_TRACKING_LAST_SPEED, 0L)) / 100.0;
		trackSection.descend = ((double) sp.getLong(P_TRACKING_DESCENT, 0L)) / 100.0;
		trackSection.rise = ((double) sp.getLong(P_TRACKING_RISING, 0L)) / 100.0;

		trackingData.ts.distance = sp.getLong(P_TRACKING_TS_DISTANCE, 0L);	
		trackingData.ts.time = sp.getLong(P_TRACKING_TS_TIME, 0L);
		trackingData.ts.descend = ((double) sp.getLong(P_TRACKING_TS_DESCENT, 0L)) / 100.0;
		trackingData.ts.rise = ((double) sp.getLong(P_TRACKING_TS_RISING, 0L)) / 100.0;
		
		// init runs only after every stored value has been loaded into the object. The running
		// flag is read last and handed to recoverStatusFromPrefs together with the context.
		trackingData.init();

		boolean isRunning = sp.getBoolean(P_TRACKING_RUNNING, false);
		trackingData.recoverStatusFromPrefs(context, isRunning);
		
		return trackingData;
	}

	/**
	 * Writes every key that readTrackingData reads in one commit, so the snapshot is stored as a
	 * unit. Fractional values are rounded to hundredths: a lastSpeed of 3.456 becomes
	 * Math.round(345.6) = 346 and reads back as 3.46. Only allTrack has a speed key; ts keeps no
	 * speed.
	 */
	public static void saveTrackingData(Context context, TrackingData trackingData){
		// Decimal values are stored as hundredths in longs
		getEdit(context).	
			putString(P_TRACKING_TRIP, trackingData.tripId).
			putString(P_TRACKING_STAGE, trackingData.stageId).
			putLong(P_TRACKING_STAGE_DISTANCE, trackingData.stageDistance).
			putLong(P_TRACKING_DISTANCE, trackingData.allTrack.distance).
			putLong(P_TRACKING_TIME, trackingData.allTrack.time).

			putLong(P_TRACKING_UPDATE_TIME, trackingData.lastUpdateTime).
			putLong(P_TRACKING_LAST_SPEED, Math.round(trackingData.allTrack.lastSpeed * 100)).
			putLong(P_TRACKING_DESCENT, Math.round(trackingData.allTrack.descend * 100)).
			putLong(P_TRACKING_RISING, Math.round(trackingData.allTrack.rise * 100)).
			
			putLong(P_TRACKING_TS_DISTANCE, trackingData.ts.distance).
			putLong(P_TRACKING_TS_TIME, trackingData.ts.time).

			putLong(P_TRACKING_TS_DESCENT, Math.round(trackingData.ts.descend * 100)).
			putLong(P_TRACKING_TS_RISING, Math.round(trackingData.ts.rise * 100)).

			putFloat(P_TRACKING_LAT, Double.valueOf(trackingData.lastLocation.getLatitude()).floatValue()).
			putFloat(P_TRACKING_LNG, Double.valueOf(trackingData.lastLocation.getLongitude()).floatValue()).
			
			putBoolean(P_TRACKING_RUNNING, trackingData.isRunning()).
			commit();
	}

	
	
	/**
	 * Returns an empty string when no user id is stored, including after clearUser.
	 */
	public static String getUserId(Context context) {
		
		SharedPreferences sp =  getSP(context);
		return sp.getString(P_USER_ID, "");
	}

	/**
	 * Each call creates a new random UUID that replaces any previous trip id, and stores the given
	 * way id beside it. After this call isTripActive returns true.
	 */
	public static String nextTrip(Context context, String wayId) {
		
		String tripId = UUID.randomUUID().toString();
		getEdit(context).
			putString(P_ROUTE_TRIP_ID, tripId).
			commit();

		getEdit(context).
			putString(P_ROUTE_WAY_ID, wayId).
			commit();
		return tripId;
	}

	public static String getTripId(Context context) {
		
		SharedPreferences sp =  getSP(context);
		return sp.getString(P_ROUTE_TRIP_ID, "");
	}

	public static String getTripWayId(Context context) {
		
		SharedPreferences sp =  getSP(context);
		return sp.getString(P_ROUTE_WAY_ID, "");
	}

	/**
	 * Resets both trip keys to empty strings, which is the state isTripActive reports as no trip.
	 */
	public static void clearTripId(Context context) {
		getEdit(context).
			putString(P_ROUTE_TRIP_ID, "").
			putString(P_ROUTE_WAY_ID, "").
			commit();
	}
	
	/**
	 * A trip counts as active whenever a non-empty trip id is stored. The value itself is not
	 * checked in any other way.
	 */
	public static boolean isTripActive(Context context) {
		SharedPreferences sp =  getSP(context);
		String tripId = sp.getString(P_ROUTE_TRIP_ID, "");
		
		return !"".equals(tripId);
	}

	/**
	 * Reads the stored count, adds the delta and writes the sum back, then returns the new total.
	 * For example, a stored 3 plus add 2 saves and returns 5. A negative add lowers the count.
	 */
	public static long addUnreadMessage(Context context, int add) {
		SharedPreferences sp =  getSP(context);
		long unread = sp.getLong(P_UNREAD_MESSAGES, 0L);
		unread += add;
    	sp.edit().putLong(P_UNREAD_MESSAGES, unread).commit();
		return unread;
	}
	
	public static long getUnreadMessage(Context context) {
		SharedPreferences sp =  getSP(context);
		return sp.getLong(P_UNREAD_MESSAGES, 0L);
	}

	public static void clearUnreadMessages(Context context) {
		getEdit(context).
        	putLong(P_UNREAD_MESSAGES, 0L).
        	commit();
	}

	/**
	 * Works the same way as addUnreadMessage but on the promo counter. A stored 0 plus add 4
	 * returns 4.
	 */
	public static long addUnreadPromos(Context context, int add) {
		SharedPreferences sp =  getSP(context);
		long unread = sp.getLong(P_UNREAD_PROMOS, 0L);
		unread += add;
    	sp.edit().putLong(P_UNREAD_PROMOS, unread).commit();
		return unread;
	}
	
	public static long getUnreadPromos(Context context) {
		SharedPreferences sp =  getSP(context);
		return sp.getLong(P_UNREAD_PROMOS, 0L);
	}

	public static void clearUnreadPromos(Context context) {
		getEdit(context).
        	putLong(P_UNREAD_PROMOS, 0L).
        	commit();
	}
	
	public static void savePushId(Context context, String pushId) {
		getEdit(context).
		putString(P_PUSH_ID, pushId).
		commit();
	}

	/**
	 * Returns an empty string when no push id has been saved.
	 */
	public static String readPushId(Context context) {
		SharedPreferences sp =  getSP(context);
		return sp.getString(P_PUSH_ID, "");
	}
	
	public static void saveLastPromoUpdate(Context context, String promoId) {
		getEdit(context).
			putString(P_PROMO_LAST_UPDATE, promoId).
			commit();
	}

	/**
	 * Unlike the other string readers, this one defaults to "0" rather than an empty string when
	 * no promo update has been recorded.
	 */
	public static String readLastPromoUpdate(Context context) {
		SharedPreferences sp =  getSP(context);
		return sp.getString(P_PROMO_LAST_UPDATE, "0");
	}

	public static void saveLastMessageUpdate(Context context, long updateTime) {
		getEdit(context).
			putLong(P_MESSAGE_LAST_UPDATE, updateTime).
			commit();
	}

	/**
	 * Defaults to 0 when no message update time has been saved.
	 */
	public static long readLastMessageUpdate(Context context) {
		SharedPreferences sp =  getSP(context);
		return sp.getLong(P_MESSAGE_LAST_UPDATE, 0);
	}
	
	/**
	 * Stores the given number under the version key. readVersion returns 0 until this has been
	 * called once.
	 */
	public static void saveVersion(Context context, long updateTime) {
		getEdit(context).
			putLong(P_VERSION, updateTime).
			commit();
	}

	public static long readVersion(Context context) {
		SharedPreferences sp =  getSP(context);
		return sp.getLong(P_VERSION, 0);
	}
	
	/**
	 * Each promo type gets its own key built from its id. For example, type 12 reads
	 * "P_ALERT_ACTIVE_12". Alerts count as active until they are explicitly switched off.
	 * setAlertActive must build the key with the same format string, or the two will not match.
	 */
	public static boolean isAlertActive(Context context, int promoTypeId) {
		SharedPreferences sp =  getSP(context);
		return sp.getBoolean(String.format("P_ALERT_ACTIVE_%2d", promoTypeId), true);
	}

	public static void setAlertActive(Context context, int promoTypeId, boolean active) {
		getEdit(context).
			putBoolean(String.format("P_ALERT_ACTIVE_%2d", promoTypeId), active).
			commit();
	}

	/**
	 * Uses the same per-type key scheme as isAlertActive, with its own prefix. Filters default to
	 * selected.
	 */
	public static boolean isFilterSelected(Context context, int promoTypeId) {
		SharedPreferences sp =  getSP(context);
		return sp.getBoolean(String.format("P_FILTER_SELECTED_%2d", promoTypeId), true);
	}

	public static void setFilterSelected(Context context, int promoTypeId, boolean active) {
		getEdit(context).
			putBoolean(String.format("P_FILTER_SELECTED_%2d", promoTypeId), active).
			commit();
	}
	
	/**
	 * Users are hidden by default until setUserVisible stores true.
	 */
	public static boolean isUserVisible(Context context){
		SharedPreferences sp =  getSP(context);
		return sp.getBoolean(P_IS_USER_VISIBLE, false);
	}
	
	public static void setUserVisible(Context context, boolean isVisible){
		getEdit(context).
			putBoolean(P_IS_USER_VISIBLE, isVisible).
			commit();
	}
	
	/**
	 * Defaults to false, so a fresh install reports that the sync alarm has not been set up.
	 */
	public static boolean isSyncAlarmSetup(Context context){
		SharedPreferences sp =  getSP(context);
		return sp.getBoolean(P_IS_SETUP_ALARM, false);
	}
	
	public static void setSyncAlarmSetup(Context context, boolean isSetup){
		getEdit(context).
			putBoolean(P_IS_SETUP_ALARM, isSetup).
			commit();
	}
	
	/**
	 * Defaults to false until setFriendListReaded stores true under the same key.
	 */
	public static boolean isFriendListReaded(Context context){
		SharedPreferences sp =  getSP(context);
		return sp.getBoolean(P_IS_SETUP_FRIENDLIST, false);
	}
	
	public static void setFriendListReaded(Context context, boolean isSetup){
		getEdit(context).
			putBoolean(P_IS_SETUP_FRIENDLIST, isSetup).
			commit();
	}
	
	/**
	 * Defaults to false until setFirstLocationSent stores true.
	 */
	public static boolean isFirstLocationSent(Context context){
		SharedPreferences sp =  getSP(context);
		return sp.getBoolean(P_IS_FIRST_LOC_SENT, false);
	}
	
	public static void setFirstLocationSent(Context context, boolean isSent){
		getEdit(context).
			putBoolean(P_IS_FIRST_LOC_SENT, isSent).
			commit();
	}
	
	/**
	 * Defaults to true, so the tutorial shows on a fresh install. cancelTutorial turns it off, and
	 * nothing in this class turns it back on.
	 */
	public static boolean isFirstTutorial(Context context){
		SharedPreferences sp =  getSP(context);
		return sp.getBoolean(P_IS_FIRST_TUTORIAL, true);
	}
	
	public static void cancelTutorial(Context context){
		getEdit(context)
			.putBoolean(P_IS_FIRST_TUTORIAL, false)
			.commit();
	}
	
	/**
	 * The key combines route id and version under Locale.ENGLISH, so digits format the same on
	 * every device. For example, route "abc" version 3 gives "map_abc_v3". A new version therefore
	 * reads false until it is marked downloaded.
	 */
	public static boolean isMapDownloaded(Context context, String rutaId, int version){
		String key = String.format(Locale.ENGLISH,"map_%s_v%d",rutaId,version);
		SharedPreferences sp =  getSP(context);
		return sp.getBoolean(key, false);
	}
	
	/**
	 * Only ever stores true. Nothing in this class clears a map's downloaded flag.
	 */
	public static void setMapDownloaded(Context context, String rutaId, int version){
		String key = String.format(Locale.ENGLISH,"map_%s_v%d",rutaId,version);
		getEdit(context)
			.putBoolean(key, true)
			.commit();
		
	}
	
	public static void setPublishOnFacebook(Context context, boolean publish) {
		getEdit(context).
			putBoolean(P_FB_PUBLISH, publish).
			commit();
	}

	/**
	 * Publishing is allowed by default until setPublishOnFacebook stores false.
	 */
	public static boolean canPublishOnFacebook(Context context) {
		return getSP(context).getBoolean(P_FB_PUBLISH, true);
	}
		
	
	/**
	 * Every read and write in this class goes through this single private file, so all keys share
	 * one namespace.
	 */
	private static SharedPreferences getSP(Context c){
		return c.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns a fresh editor each time. Its changes take effect only when the caller commits, and
	 * commit writes synchronously.
	 */
	private static SharedPreferences.Editor getEdit(Context c){
		return getSP(c).edit();
	}

	/**
	 * Uses the app's external cache when external storage is mounted and the internal cache
	 * otherwise. It then appends a "vojo" subdirectory and creates it, with any missing parents,
	 * on first use.
	 */
	public static File getCacheDir (Context c){
		String cachePath;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        cachePath = c.getCacheDir().getPath();
	    } else {
	        cachePath = c.getExternalCacheDir().getPath();
	    }
		File cacheDir = new File(cachePath, "vojo");
		
		if (!cacheDir.exists()){
			cacheDir.mkdirs();
		}
		
		return cacheDir;
	}
	
	public static boolean isDebug(){
		return false;
	}
	
}
