/*
 * Adds a double-based offset to AndroidPath, narrowing both coordinates to float before shifting
 * the path.
 */
package org.mapsforge.map.android.graphics;

public class StageAndroidPath extends AndroidPath {
	public void offset(double x, double y) {
		path.offset(Double.valueOf(x).floatValue(), Double.valueOf(y).floatValue());
	}
}
