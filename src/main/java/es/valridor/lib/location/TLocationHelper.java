/*
 * Picks the better of the GPS and network providers' last known fixes, and checks or opens the
 * device location settings. Both getBestLastLocation overloads query the two providers and pass
 * the pair to the private comparison. That comparison prefers a clearly newer fix and otherwise
 * the more accurate one, returning the other argument when either is null.
 */
package es.valridor.lib.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public class TLocationHelper {
	static private final long TIME_FILTER = 1000*60*5;		// Minutos en la mejor lastLocation para aceptarla
	
	static public Location getBestLastLocation(Context c){
		LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		Location locGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return getBetterLocation(locGps, locNetwork);
	}

	static public Location getBestLastLocation(Context c, long timeFilter){
		LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		Location locGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return getBetterLocation(locGps, locNetwork, timeFilter);
	}

	static public Location getBetterLocation(Location location1, Location location2){
		return getBetterLocation(location1, location2, TIME_FILTER);
	}

	static private Location getBetterLocation(Location location1, Location location2, long timeFilter){
		if (location1==null) return location2;
		if (location2==null) return location1;
		// With the default window of 300000 ms, a fix taken 400000 ms after the other wins
		// outright; within the window either way, the choice falls to accuracy.
		if (location1.getTime()-location2.getTime()>timeFilter){// 1 después que 2 y pasado el tiempo
			return location1;
		}
		if (location2.getTime()-location1.getTime()>timeFilter){ // 2 después que 1 y pasado el tiempo
			return location2;
		}
		// mejor el de mejor accuracy
		if (location2.getAccuracy()<location1.getAccuracy()){
			// getAccuracy is a radius in metres, so the smaller value wins; on a tie the code
			// falls through to location1.
			return location2;
		}
		return location1;
	}
	
	static public void openLocationSetting(Context c){
		c.startActivity(new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
	
	static public boolean checkGPSEnable(Context c, boolean gps, boolean network){
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		// Starts true so that asking for neither provider returns true; each requested provider
		// must be enabled for the result to stay true.
		boolean r = true; 
		if (gps) r = r & lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (network) r = r & lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return r;
	}
}
