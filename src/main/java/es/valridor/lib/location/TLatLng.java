/*
 * Mutable latitude/longitude pair with public fields.
 */
package es.valridor.lib.location;

public class TLatLng {
	public double lat,lng;
	
	public TLatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}
	
}
