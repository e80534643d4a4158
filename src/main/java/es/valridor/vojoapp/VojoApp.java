/*
 * Sets up the process-wide state when the application starts: crash reporting, logging, databases,
 * image cache, the persisted context, user and tracking data, the position service and the sync
 * alarm. It keeps that state in static fields (vcontext, lastLocation, trackData, the GeoLocalAPI)
 * that other classes reach through static helpers. lastLocation is a single Location object that
 * is always updated in place with set, so any reference to it sees later fixes. updateLocation and
 * getLastLocation feed better fixes into it, while getFixedLocation and sendCurrentLocation read
 * it and send it to the server.
 */
package es.valridor.vojoapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import es.valridor.lib.geolocalapi.GeoLocalAPI;
import es.valridor.lib.geolocalapi.GeoLocalClientCallback;
import es.valridor.lib.util.ImageCache;
import es.valridor.lib.util.TLog;
import es.valridor.vojo.VojoConfig;
import es.valridor.vojo.VojoContext;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.db.DatabaseHelper;
import es.valridor.vojo.db.WritableDatabaseHelper;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.TrackingData;
import es.valridor.vojo.model.User;
import es.valridor.vojo.notification.ServerUtilities;
import es.valridor.vojo.services.PositionUpdaterService;
import es.valridor.vojo.services.SyncDataReceiver;

import io.fabric.sdk.android.Fabric;

import java.security.Security;
import java.util.List;

import org.json.JSONArray;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/** Application class */
public class VojoApp extends Application {

	/**
	 * broadcastMenuChange sends this action and getBroadcastFilter matches it, so senders and
	 * receivers share one string.
	 */
	public static final String INTENT_BROADCAST_ACTION_RELOAD_MENU = "VojoApp.bc.reloadmenu";

	/**
	 * Created lazily on the first getGeoApi call.
	 */
	private static GeoLocalAPI geoApi;

	/**
	 * Set in the constructor, so instance() returns null until the framework has created the
	 * Application.
	 */
	private static VojoApp me;		

	
	/** Disables HTTP keep-alive and sets the app's SSL socket factory provider */
	static {
        // Runs at class load, before onCreate, so these properties are in place before any
        // connection the app opens.
        System.setProperty("http.keepAlive", "false");
		Security.setProperty("ssl.SocketFactory.provider", "es.valridor.vojo.requests.VojoSSLSocketFactory");
	}

	public VojoApp() {
		me = this;
	}
	
	public static Application instance(){
		return me;
	}
	
	//Application context
	public static VojoContext vcontext = new VojoContext();
	//Last location received from android services
	public static Location lastLocation = new Location("");
	//User's tracks
	public static TrackingData trackData = new TrackingData();
	
	/**
	 * Returns false for null. A fix is stored only when isBetterLocation prefers it over the
	 * current one, and it is added to the track only if its accuracy is 100 m or better. Example:
	 * a better fix with 150 m accuracy becomes the last location but is not tracked.
	 */
	public boolean updateLocation(Location location) {
		if (location == null) {
			return false;
		}
		boolean isBetter = PositionUpdaterService.isBetterLocation(location, lastLocation);
		TLog.d("LOC", isBetter + " [" + location.getLatitude() + "," + location.getLongitude() +"]" +
				" acc: " + location.getAccuracy() + " - " + location.getProvider());
		if (isBetter) {
			VojoPrefs.saveLastLocation(this, location);
			// set copies the values into the shared object rather than replacing it, so existing
			// holders of lastLocation see the update.
			lastLocation.set(location);
			
			if (lastLocation.getAccuracy() <= 100.0f) {
				if (trackData != null) {
					trackData.update(getApplicationContext(), location);
					VojoPrefs.saveTrackingData(this, trackData);
				}
			}
		}
		return isBetter;
	}

	/**
	 * A latitude or longitude of exactly 0.0 counts as no fix, which covers the initial empty
	 * Location whose coordinates are both zero.
	 */
	public static Location getFixedLocation() {
		if ((lastLocation != null)
				&& (lastLocation.getLatitude() != 0.0)
				&& (lastLocation.getLongitude() != 0.0)) {
			return lastLocation;
		}
		return null;
	}
	
	/** Tries to get the last location and update with this one.
	 * <br>If no location to be updated found returns last location.
	 */
	public Location getLastLocation() {
		// Starts from the current location and compares it with the last known fix of every
		// provider; getProviders(false) includes disabled ones. The best fix is written back into
		// the shared object.
		Location bestLocation = lastLocation;
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		List<String> matchingProviders = locationManager.getProviders(false);
		for (String provider: matchingProviders) {
			Location thisLocation = locationManager.getLastKnownLocation(provider);
			if ((thisLocation != null)
					&& PositionUpdaterService.isBetterLocation(thisLocation, bestLocation)) {
				bestLocation = thisLocation;
			}
		}
		if ((bestLocation != null)
				&& (lastLocation != null)) {
			lastLocation.set(bestLocation);
		}
		return lastLocation;
	}

	public static GeoLocalAPI getGeoApi() {
		if (geoApi == null) {
			geoApi = new GeoLocalAPI("YOUR_APP_ID", "YOUR_APP_KEY");
		}
		return geoApi;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Fabric.with(this, new Crashlytics());
		
		TLog.init(Log.ERROR);
		
		//Create the database instances
		try {
			DatabaseHelper myDbHelper = new DatabaseHelper(this);
			myDbHelper.initializeDatabase();
		} catch (Exception e) {
			TLog.e("APP", "Cannot instantiate DatabaseHelper. " + e.getMessage());
		}
		try {
			WritableDatabaseHelper.instanciate(this);
		} catch (Exception e) {
			TLog.e("APP", "Cannot instantiate WritableDatabaseHelper. " + e.getMessage());
		}

		if (!ImageCache.initializeCachePath(VojoPrefs.getCacheDir(this), false)) {
			TLog.e("APP", "Cache for images is not ready");
		}
		
		// The stored context replaces the default instance, and the separately stored user is then
		// attached to it.
		vcontext = VojoPrefs.readContext(this);
		vcontext.user = VojoPrefs.readUser(this);

		trackData = VojoPrefs.readTrackingData(this);
		
		// Crash reports are tagged with the user only when a user name is stored.
		if (!TextUtils.isEmpty(vcontext.user.name)){
			Crashlytics.setUserName(vcontext.user.name);
			Crashlytics.setUserIdentifier(vcontext.user._id);
		}
		
		// An active tracking session restarts the position service in its high mode; otherwise it
		// uses the normal start.
		if (trackData.isRunning()) {
			PositionUpdaterService.startService(this
					, "action_start_high");
		} else {
			PositionUpdaterService.startService(this
					, "action_start");
		}
		Location l = VojoPrefs.readLastLocation(this);
		lastLocation.set(l);
		
	    //We'll start the reception of data to display the map
	    SyncDataReceiver.setAlarm(this, false);
	    
	    AndroidGraphicFactory.createInstance(this);
	}
	
    //****************************************************************************
    // 							Utils / Helper methods
    //****************************************************************************
    /** Sends the given (or last fixed) location to the server; registers first if not registered */
	public static void sendCurrentLocation(final Context context, Location fixedLocation) {
		// An unregistered device only starts registration, and no position is sent on this call.
		// After that, a location is sent only if its accuracy is not worse than
		// MAX_UPDATE_POSITION_ACCURACY; a value equal to the limit still passes.
		if (!isFakeRegistered()) {
        	ServerUtilities.asyncRegister(context);
		} else {
			if (fixedLocation == null) {
				fixedLocation = getFixedLocation();
			}
        	if ((fixedLocation != null) && (!(fixedLocation.getAccuracy() > VojoConfig.MAX_UPDATE_POSITION_ACCURACY))) {
				boolean visible = VojoPrefs.isUserVisible(context);
				getGeoApi().savePosition(context
						, VojoApp.getFakeId()
						, fixedLocation
						, visible
						, new GeoLocalClientCallback.GeoLocalJSONArrayCallback() {
							@Override
							protected void handleResponse(JSONArray response) {
								TLog.d("GEOAPI", "OK " );
								// The first successful send sets the flag once, and later
								// responses leave it as it is.
								if (!VojoPrefs.isFirstLocationSent(context)) {
									VojoPrefs.setFirstLocationSent(context, true);
								}
							}
							
							@Override
							protected void handleError(Integer errorCode, String msg) {
								TLog.e("GEOAPI", "Error " + errorCode + ". " + msg);
							}
				});
        	}
        }
	}

    public static void broadcastMenuChange(Context context){
    	Intent intent = new Intent(VojoApp.INTENT_BROADCAST_ACTION_RELOAD_MENU);
    	context.sendBroadcast(intent);
    }
    
    public static IntentFilter getBroadcastFilter(){
    	return new IntentFilter(VojoApp.INTENT_BROADCAST_ACTION_RELOAD_MENU);
    }

	/**
	 * These helpers return defaults when vcontext is null: an empty name, not registered, the
	 * default avatar and id "0".
	 */
	public static String getUsername() {
		return (vcontext == null)?"":vcontext.getUserName();
	}

	public static boolean isRegistered() {
		return (vcontext == null)? false:vcontext.isRegistered();
	}

	public static String getCity() {
		// A null country comes back as the text "null", because StringBuffer appends null that
		// way.
		return (vcontext == null)?"":new StringBuffer().append(vcontext.getCountry()).toString();
	}

	public static String getAvatar() {
		return (vcontext == null)?Friend.avatar(null):vcontext.getAvatar();
	}

	public static boolean isOwner(String userId) {
		return (vcontext == null)?false:vcontext.isOwner(userId);
	}

	/** Check if the current user is registered, if not it shows an alert message */
	public static boolean checkIfRegitered(Context context) {
		// Shows the user-not-found alert as a side effect before returning false.
		boolean ret = isRegistered();
		if (!ret) VojoUIUtils.userNotFound(context);
		return ret;
	}

	public static boolean isFakeRegistered() {
		return (vcontext == null)?false:vcontext.isFakeRegitered();
	}

	public static String getFakeId() {
		return (vcontext == null)?"0":vcontext.getId();
	}

	/**
	 * Updates the in-memory user first and then persists it, so readers of vcontext see the new
	 * user at once.
	 */
	public static void saveUser(Context context, User user) {
		vcontext.user = user;
		VojoPrefs.saveUser(context, user);
	}
}
