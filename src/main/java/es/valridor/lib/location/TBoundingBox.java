/*
 * A latitude/longitude rectangle, given directly as bounds or spanning a distance in metres each
 * way around a location.
 */
package es.valridor.lib.location;

import android.location.Location;

public class TBoundingBox {
	public double maxlat, maxlng, minlat, minlng;

	public TBoundingBox(double maxlat, double maxlng, double minlat, double minlng) {
		this.maxlat = maxlat;
		this.maxlng = maxlng;
		this.minlat = minlat;
		this.minlng = minlng;
	}

    public TLatLng getCenter(){
        return new TLatLng((maxlat+minlat)/2,(maxlng+minlng)/2);
    }

	public TBoundingBox(Location location, double meters){
		// Converts the distance to degrees at about 110540 m per degree of latitude and 111320 m
		// times the latitude's cosine per degree of longitude; 1000 m at latitude 60 gives dy ≈
		// 0.00905 and dx ≈ 0.01797.
		double dy = Math.abs(meters / 110540d);
		double dx = Math.abs(meters / (111320d * Math.cos(Math.toRadians(location.getLatitude()))));
		maxlat = location.getLatitude() + dy;
		minlat = location.getLatitude() - dy;
		maxlng = location.getLongitude() + dx;
		minlng = location.getLongitude() - dx;
	}
	
}
