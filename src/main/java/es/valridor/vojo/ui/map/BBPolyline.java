/*
 * Lazily decodes a string in the encoded polyline format into mapsforge points, and on the same
 * pass records the first point and a bounding box in two forms. Every getter calls decodePoly
 * first, and the decoded flag makes decoding run once. Later changes to the public path field are
 * therefore not picked up.
 */
package es.valridor.vojo.ui.map;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import es.valridor.lib.location.TBoundingBox;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;

public class BBPolyline {  
	private boolean decoded = false;  
	private List<LatLong> points;  
	public String path;
	private BoundingBox bbox;
	private TBoundingBox tbbox;
	/**
	 * Margin passed to MutableBoundingBox.getBoundingBox, so bbox reaches past the outermost
	 * points.
	 */
	private static final int BOUNDINGBOX_OFFSET = 2000;

	public Drawable icon;

	public int color;

	private static final String TAG = BBPolyline.class.getSimpleName();

	private Location initLocation;

	public BBPolyline(String encodedPoliline) {
		this.path = encodedPoliline;
	}

	public List<LatLong> getPoints(){
		decodePoly();
		return points;
	}

	public Location getInitLocation(){
		decodePoly();
		return initLocation;
	}

	public BoundingBox getBoundingBox(){
		decodePoly();
		return bbox;
	}


	public TBoundingBox getTBoundingBox() {
		decodePoly();
		return tbbox;
	}

	/**
	 * Each coordinate is a zigzag-signed delta split into 5-bit chunks; a chunk is a character
	 * minus 63, with 0x20 set while more chunks follow. For example "A" gives b = 2, so result is
	 * 2, which is even, and the latitude grows by 1, i.e. 0.00001 degrees; "@" gives result 1,
	 * which is odd, so the delta is ~0 = -1.
	 */
	private void decodePoly() {
		if(decoded){ return; }		
		points = new ArrayList<LatLong>();
		MutableBoundingBox bb = null;

		// With an empty path the point list stays empty and both bounding boxes stay null.
		if(!TextUtils.isEmpty(path)){
			try {			
				int index = 0, len = path.length();
				int lat = 0, lng = 0;
				char c;
				while (index < len) {
					int b, shift = 0, result = 0;
					do {
						c = path.charAt(index++);
						// escaped backslash: skip the escape character
						if(c == '\\'){
							index++;
						}
						b = c - 63;
						result |= (b & 0x1f) << shift;
						shift += 5;
					} while (b >= 0x20);
					int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
					lat += dlat;


					shift = 0;
					result = 0;
					do {
						c = path.charAt(index++);
						if(c == '\\'){
							index++;
						}
						b = c - 63;
						result |= (b & 0x1f) << shift;
						shift += 5;
					} while (b >= 0x20);
					int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
					lng += dlng;

					LatLong p = new LatLong((((double) lat / 1E5)),
							(((double) lng / 1E5)));


					if(initLocation == null){
						initLocation = new Location("");
						initLocation.setLatitude(p.latitude);
						initLocation.setLongitude(p.longitude);
					}

					if(bb == null){
						bb = new MutableBoundingBox(p.latitude, p.longitude, p.latitude, p.longitude);
					}else{
						bb.extend(p);
					}


					points.add(p);
				}// end while
			} catch (Exception e) {
				Log.e(TAG, "Error while decodyPoly", e);
			}finally{
				if(bb != null){
					this.bbox = bb.getBoundingBox(BOUNDINGBOX_OFFSET);
					this.tbbox = new TBoundingBox(bb.maxLat, bb.maxLong, bb.minLat, bb.minLong);// precalculate the bbox
				}
			}
		}else{
			// no path -> load the world
			initLocation = new Location("");
			initLocation.setLatitude(0);
			initLocation.setLongitude(0);
		} 

		decoded = true;
	}

	public String pretty(){
		decodePoly();
		StringBuilder sb = new StringBuilder();
		for (LatLong l : points) {
			if(l == null){
				sb.append("null");
				continue;
			}
			sb.append(l.latitude).append(",").append(l.longitude).append(";");
		}
		return sb.toString();
	}


}
