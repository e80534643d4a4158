/*
 * Shows a static map image centred on a marker, reusing RemoteImageView's URL loading. It builds a
 * Google Static Maps request from a position and the view's current size.
 */
package es.valridor.lib.util.ui;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

public class RemoteMapView extends RemoteImageView {

	public RemoteMapView(Context context) {
		super(context);
	}

	public RemoteMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RemoteMapView(Context context, String url, int defaultResource) {
		this(context);
		setBackgroundUrl(url, defaultResource);		
	}
	
	/**
	 * The image size in the request comes from the width and height passed in, with zoom 16 and
	 * one marker at the given position.
	 */
	protected String getMapUrl (double latitude, double longitude, int width, int height) {
		return "http://maps.googleapis.com/maps/api/staticmap?size=" +
				+ width + "x" + height + 
				"&sensor=false&scale=1&zoom=16&markers=" + latitude + "," + longitude;
	}
	
	/**
	 * Uses getWidth and getHeight at the moment of the call, so the requested size is whatever the
	 * view measures then.
	 */
	public void setBackgroundMap (double latitude, double longitude, int defaultResource) {
		setBackgroundUrl(getMapUrl(latitude, longitude, getWidth(), getHeight()), defaultResource);
	}
	
	public void setBackgroundMap (Location location, int defaultResource) {
		setBackgroundUrl(getMapUrl(location.getLatitude(), 
				location.getLongitude(), getWidth(), getHeight()), defaultResource);
	}
	

}
