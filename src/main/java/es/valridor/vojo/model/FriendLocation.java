/*
 * Places a Friend on the map: it holds the friend's coordinates and distance plus the mapsforge
 * Marker and Bitmap used to draw it, and updateLocation moves it without replacing the friend or
 * the marker.
 */
package es.valridor.vojo.model;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.map.layer.overlay.Marker;

public class FriendLocation extends MapObject {

	public Friend friend;
	
	public double latitude;
	public double longitude;
	public long distance;
	
	public Marker marker;
	
	public Bitmap bitmap;
	
	public FriendLocation(Friend f, double latitude, double longitude, long distance) {
		
		this.friend = f;
		
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		
		// The bitmap starts empty and is assigned later by whoever draws the marker.
		this.bitmap = null;
	}

	public void updateLocation(double latitude, double longitude, long distance){
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
	}

	public String getPictureURL() {
		return friend.avatarURL();
	}
	
	public boolean hasPosition = true;
	
	public int left;
	public int top;
	public int right;
	public int bottom;
	
	
	
	/**
	 * Overrides MapObject's default of 0 so callers working with MapObject get the friend's stored
	 * distance.
	 */
	@Override
    public long getDistance() {
	    return distance;
    }
	
}
