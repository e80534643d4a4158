package es.valridor.vojo.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import es.valridor.lib.util.TLog;
import es.valridor.vojo.VojoConfig;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojoapp.VojoApp;

/**
 * Sticky service that keeps location updates running in one of two priority modes. The chosen
 * action is saved, so a restart resumes the same mode.
 */
public class PositionUpdaterService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	private static final String TAG = "PositionUpdater";
	/**
	 * 1000 * 60 * 2 = 120000 ms.
	 */
	private static final long TWO_MINUTES = 1000 * 60 * 2;
	
	public static final String ACTION_STOP = "action_stop";
	public static final String ACTION_START_LOW_POWER = "action_start";
	public static final String ACTION_START_HIGH_ACCURACY = "action_start_high";
	public static final String ACTION_NONE = "action_none";
	
	private LocationClient locationClient;
	private boolean trackingStarted = false;
	private String currentAction = ACTION_NONE;
	private int locationRequestMode = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	/**
	 * Set in onCreate, so the first start command after the service is created applies its action
	 * even when it equals currentAction.
	 */
	private boolean firstTime = false;
	
	private void startLocationUpdates() {	
		TLog.d(TAG, "startTracking");
		// A second call while tracking is active does nothing; only stopLocationUpdates clears
		// trackingStarted.
		if (!trackingStarted) {
			// Check that Google Play services is available
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			// If Google Play services is available
			if (ConnectionResult.SUCCESS == resultCode) {      
				// Use the application context
				locationClient = new LocationClient(getApplicationContext(), this, this);
				if (!locationClient.isConnected() || !locationClient.isConnecting()) {
					locationClient.connect();
					// Marked as started when connect is issued, before onConnected arrives.
					trackingStarted = true;
				}
			} else {
				TLog.e(TAG, "unable to connect to google play services.");
			}
		}
	}
	
	private void stopLocationUpdates() {
		// Updates are removed only from a connected client, but trackingStarted is cleared in any
		// case, so the next start builds a new client.
		if (locationClient != null) {
			if (locationClient.isConnected()) {
				locationClient.removeLocationUpdates(this);
			}
			locationClient.disconnect();
		}
		trackingStarted = false;
	}
	
	public static void startService(Context c, final String action) {
		Intent i = new Intent(c, PositionUpdaterService.class);
		i.setAction(action);
		c.startService(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		firstTime = true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = ACTION_NONE;
		// A null intent comes from a sticky restart, which resumes the action saved in prefs.
		if (firstTime || intent == null) {
			firstTime = false;
			action = (intent == null) ? VojoPrefs.readPositionUpdaterAction(getApplication()) : intent.getAction();
		} else {
			action = intent.getAction();
			// Repeating the current action keeps the running client and does not rewrite prefs.
			if (this.currentAction.equals(action)) {
				return START_STICKY; // same action, continue as it is
			}
		}
		
		TLog.d(TAG, "GooglePlay.onStartCommand");
		// Always stop first: the priority is only read in onConnected, so a new mode needs a new
		// connection.
		stopLocationUpdates();	
		// Stops updates, but the service itself keeps running.
		if (ACTION_STOP.equals(action)) {
			locationRequestMode = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
		} else if (ACTION_START_HIGH_ACCURACY.equals(action)) {
			locationRequestMode = LocationRequest.PRIORITY_HIGH_ACCURACY;
			startLocationUpdates();
		} else { // all other cases
			// Null, unknown or ACTION_NONE actions become low power, and that is what gets saved.
			action = ACTION_START_LOW_POWER;
			locationRequestMode = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
			startLocationUpdates();
		}
		this.currentAction = action;	
		
		VojoPrefs.savePositionUpdaterAction(getApplication(), action);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TLog.d(TAG, "GooglePlay.onDestroy");
		stopLocationUpdates();	
	}
	
	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean ret = false;
		
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        ret = true;
	    } else {
		    // Check whether the new location fix is newer or older
		    long timeDelta = location.getTime() - currentBestLocation.getTime();
		    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		    boolean isNewer = timeDelta > 0;
	
		    // If it's been more than two minutes since the current location, use the new location
		    // because the user has likely moved
		    if (isSignificantlyNewer) {
		    	ret = true;
		    } else if (isSignificantlyOlder) {
		        // If the new location is more than two minutes older, it must be worse
		    } else {
			    // Check whether the new location fix is more or less accurate
			    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			    boolean isLessAccurate = accuracyDelta > 0;
			    boolean isMoreAccurate = accuracyDelta < 0;
			    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			
			    // Check if the old and new location are from the same provider
			    boolean isFromSameProvider = isSameProvider(location.getProvider(),
			            currentBestLocation.getProvider());
			    
			    // Determine location quality using a combination of timeliness and accuracy
			    if (isMoreAccurate) {
			        ret = true;
			    } else if (isNewer && !isLessAccurate) {
			        ret = true;
			    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			        ret = true;
			    }
			}
		}
	    return ret;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	@Override
	public void onLocationChanged(final Location location) {			
		TLog.d(TAG, "onLocationChanged");		
		if (location != null) {
			// Only fixes the app accepts as its new best location are sent.
			boolean isBest = ((VojoApp)getApplication()).updateLocation(location);
			if (isBest) {
				VojoApp.sendCurrentLocation(PositionUpdaterService.this, location);
			}
		}	
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		TLog.e(TAG, "GooglePlay.onConnectionFailed  " + result);
		stopLocationUpdates();	
	}

	@Override
	public void onConnected(Bundle arg0) {
		// Interval 300000 ms, fastest 60000 ms, at least 100 m of movement; the priority comes
		// from the mode chosen in onStartCommand.
		final long updateInterval = VojoConfig.LP_UPDATE_INTERVAL; // 5 mins
		final long updateIntervalMin = VojoConfig.LP_UPDATE_INTERVAL_MIN; // 1 min
		final float smallestDesplacement = VojoConfig.LP_UPDATE_SMALLEST_DESPLACEMENT; // 100 meters
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setInterval(updateInterval);
		locationRequest.setFastestInterval(updateIntervalMin);
		locationRequest.setSmallestDisplacement(smallestDesplacement);
		locationRequest.setPriority(locationRequestMode);
		
		try {
			locationClient.requestLocationUpdates(locationRequest, this);		
			// If a last location exists but the first one was never sent, it is sent as soon as
			// updates are requested.
			if (VojoApp.lastLocation != null && !VojoPrefs.isFirstLocationSent(getApplicationContext())) {
				VojoApp.sendCurrentLocation(PositionUpdaterService.this, null);
			}
		} catch (Throwable e) {
			// failures while requesting updates are only logged
			TLog.i(TAG, "PositionUpdate onConnected error " + ((e == null) ? "null" : e.getMessage()));
		}
	}

	@Override
	public void onDisconnected() {
		// Resets tracking so the next start command reconnects.
		TLog.e(TAG, "GooglePlay.onDisconnected");
		stopLocationUpdates();		
	}
	
	
}
