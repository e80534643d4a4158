/*
 * Latitude/longitude rectangle that grows to cover points, locations and other boxes, and converts
 * to an immutable mapsforge BoundingBox padded by a margin in meters.
 */
package es.valridor.vojo.ui.map;

import android.location.Location;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.LatLongUtils;

public class MutableBoundingBox {
	public double minLat;
	public double minLong;
	public double maxLat;
	public double maxLong;

	/**
	 * Empty bounding box, ready to be extended
	 */
	public MutableBoundingBox(){
		// The inverted sentinels make the first extend take that point's coordinates as both
		// corners.
		minLat = 180;
		minLong = 180;
		maxLat = -180;
		maxLong = -180;
	}

	public MutableBoundingBox(double minLat, double minLong, double maxLat, double maxLong){
		this.minLat = minLat;
		this.minLong = minLong;
		this.maxLat = maxLat;
		this.maxLong = maxLong;
	}

	public void extend(LatLong pos) {
		extend(pos.latitude, pos.longitude, pos.latitude, pos.longitude);
	}
	
	public void extend(Location location){
		extend(location.getLatitude(), location.getLongitude(), location.getLatitude(), location.getLongitude());
	}
	
	public void extend(BoundingBox bbox){
		minLat = Math.min(this.minLat, bbox.minLatitude);
		minLong = Math.min(this.minLong, bbox.minLongitude);
		maxLat = Math.max(this.maxLat, bbox.maxLatitude);
		maxLong = Math.max(this.maxLong, bbox.maxLongitude);
	}
	
	public void extend(double latitude, double longitude){
		extend(latitude, longitude, latitude, longitude);
	}

	private void extend(double minLat, double minLng,
			double maxLat, double maxLng) {
		this.minLat = Math.min(this.minLat, minLat);
		this.minLong = Math.min(this.minLong, minLng);
		this.maxLat = Math.max(this.maxLat, maxLat);
		this.maxLong = Math.max(this.maxLong, maxLng);
	}

	public LatLong getCenter(){
		return new LatLong((maxLat + minLat) / 2, (maxLong + minLong) / 2);
	}

	/**
	 * Degree spans are truncated to int, so a box 0.9 by 2.5 degrees gives a Dimension of 0 by 2.
	 */
	public Dimension getSize(){
		return new Dimension((int)(maxLat - minLat), (int)(maxLong - minLong));
	}

	/**
	 * Converts breathingSpace meters into degree deltas, measuring longitude at the box's center
	 * latitude. It then pads every side, clamps the result to valid latitude and longitude ranges,
	 * and passes the smaller value of each pair first to the constructor.
	 */
	public BoundingBox getBoundingBox(int breathingSpace){
		double latDelta = LatLongUtils.latitudeDistance(breathingSpace);
		double longDelta = LatLongUtils.longitudeDistance(breathingSpace, getCenter().latitude);

		double minLat2 = Math.max(-90, this.minLat - latDelta);
		double maxLat2 = Math.min(90, this.maxLat + latDelta);
		double minLng2 = Math.max(-180, this.minLong - longDelta);
		double maxLng2 = Math.min(180, this.maxLong + longDelta);

		return new BoundingBox(Math.min(minLat2, maxLat2), Math.min(minLng2, maxLng2), Math.max(minLat2, maxLat2), Math.max(minLng2, maxLng2));
	}
	
	public void extend(MutableBoundingBox bb) {
		// A null box leaves this one unchanged.
		if(bb == null){ return; }
		
		minLat = Math.min(this.minLat, bb.minLat);
		minLong = Math.min(this.minLong, bb.minLong);
		maxLat = Math.max(this.maxLat, bb.maxLat);
		maxLong = Math.max(this.maxLong, bb.maxLong);
	}
	
	@Override
	public String toString() {
		/// minLat,minLong,maxLat,maxLong
		StringBuilder b = new StringBuilder().append(Double.toString(minLat))
		.append(",").append(Double.toString(minLong))
		.append(",").append(Double.toString(maxLat))
		.append(",").append(Double.toString(maxLong));
		
		return b.toString();
	}

}
