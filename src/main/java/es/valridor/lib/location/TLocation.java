/*
 * Static checks on Android Location objects, plus a factory that builds one from coordinates.
 */
package es.valridor.lib.location;

import android.location.Location;

public class TLocation {
	static public boolean isValid(Location l){
		if (l==null) return false;
		// A fix at exactly 0,0 is treated as unset and reported invalid.
		if (l.getLatitude()==0.0 && l.getLongitude()==0.0) return false;
		return true;
	}
	
	static public boolean locationInside(Location l, double minLatitude, double minLongitude, double maxLatitude, double maxLongitude){
		if (l==null) return false;
		double lat = l.getLatitude();
		double lng = l.getLongitude();

		// The bounds are inclusive, so a point lying on an edge counts as inside.
		if (lat<minLatitude || lat>maxLatitude || lng<minLongitude || lng>maxLongitude) return false;
		return true;
	}
    static public Location newLocation(double lat, double lng){
        Location r = new Location("ti");
        r.setLatitude(lat);
        r.setLongitude(lng);
        return r;
    }
}
