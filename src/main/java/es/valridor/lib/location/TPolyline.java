/*
 * Decodes a path in the encoded polyline format into TLatLng points, lazily and only once, on the
 * first call to any of the three getters. Subclasses can override three empty hooks to observe
 * decoding: the pre hook runs first, the point hook runs once per point with its index, and the
 * post hook runs last. The first decoded point is also kept as initLocation.
 */
package es.valridor.lib.location;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TPolyline {
    static private final String TAG = TPolyline.class.getSimpleName();

    static private final int BOUNDINGBOX_OFFSET = 2000;

    /**
     * Read only during the first decode; a change made after any getter has run is not picked up,
     * because decoded stays true.
     */
    public String path;

    private List<TLatLng> points = new ArrayList<TLatLng>();
    public Drawable icon;
    public int color;
    private TBoundingBox tbbox;
    private Location initLocation;
    private boolean decoded=false;

	public TPolyline(String path) {
        this.path = path;
	}

    public List<TLatLng> getPoints(){
        decodePoly();
        return points;
    }

    public Location getInitLocation(){
        decodePoly();
        return initLocation;
    }

    public TBoundingBox getTBoundingBox(){
        decodePoly();
        return tbbox;
    }

    /**
     * Empty by default and called only from decodePoly, so they run inside whichever getter is
     * called first.
     */
    public void onPreDecodePoly(){};
    public void onNewPoint(int i, TLatLng l){};
    public void onPostDecodePoly(){};

    private void decodePoly(){
        if (!decoded){
            int lat = 0, lng = 0;
            onPreDecodePoly();
            // An empty or null path yields no points and an initLocation at 0,0, which
            // TLocation.isValid reports as invalid.
            if (TextUtils.isEmpty(path)){
                initLocation = new Location("");
                initLocation.setLatitude(0);
                initLocation.setLongitude(0);
                decoded = true;
                onPostDecodePoly();
            }else{
                int i=0;
                try{
                    for (int index = 0; index < path.length();) {
                        int b, shift = 0, result = 0;
                        do {
                            char c = path.charAt(index++);
                            // an escaped backslash takes two characters
                            if (c == '\\') {
                                index++;
                            }
                            // Each character carries 5 bits once 63 is subtracted; a value of 0x20
                            // or more means another chunk follows, and the chunks fill result from
                            // the low bits upward.
                            b = c - 63;
                            result |= (b & 0x1f) << shift;
                            shift += 5;
                        } while (b >= 0x20);
                        // The low bit is the sign: a result of 4 gives +2 and a result of 5 gives
                        // ~2, that is -3. The value is a delta added to the running total.
                        lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

                        shift = 0;
                        result = 0;
                        do {
                            char c = path.charAt(index++);
                            if (c == '\\') {
                                index++;
                            }
                            b = c - 63;
                            result |= (b & 0x1f) << shift;
                            shift += 5;
                        } while (b >= 0x20);
                        lng += (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));

                        // Totals are in units of 1e-5 degrees, so 3850000 becomes 38.5.
                        TLatLng tpoint = new TLatLng(lat / 1E5, lng / 1E5);
                        onNewPoint(i++, tpoint);
                        if (initLocation==null){
                            initLocation = new Location("");
                            initLocation.setLatitude(tpoint.lat);
                            initLocation.setLongitude(tpoint.lng);
                        }
                        points.add(tpoint);
                    }
                }catch(Exception e){
				    // A malformed or truncated path ends decoding here, for example when charAt
				    // runs past the end; points already decoded are kept, and decoding is still
				    // marked done.
				    Log.e(TAG, "Error while decodyPoly", e);
                }
                onPostDecodePoly();
                decoded = true;
            }
        }
    }

    /**
     * Reads the points list directly, so it returns an empty string until a getter has triggered
     * decoding; each point is written as "lat,lng;".
     */
    public String pretty(){
        StringBuilder sb = new StringBuilder();
        for (TLatLng l:points){
            if (l==null) sb.append("null");
            else{
                sb.append(l.lat+","+l.lng+";");
            }
        }
        return sb.toString();
    }
}
