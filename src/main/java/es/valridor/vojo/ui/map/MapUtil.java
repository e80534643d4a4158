/*
 * Static helpers for the map layers: one builds a mapsforge Paint from a colour, a stroke width
 * and a style, and the other measures the distance between two LatLong points.
 */
package es.valridor.vojo.ui.map;

import android.location.Location;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Helpers shared by the map layers.
 */
public class MapUtil {

	public static Paint createPaint(int color, int strokeWidth, Style style) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}

	/**
	 * Distance in metres.
	 */
	public static double calculateDistance(LatLong a, LatLong b) {
		// Location.distanceBetween writes the distance into slot 0, so a one-slot array is enough;
		// the float result is widened to double on return.
		float[] results = new float[1];
		Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
		return results[0];
	}
}
