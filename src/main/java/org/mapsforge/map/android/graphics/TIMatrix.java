/*
 * Exposes post-translation on AndroidMatrix, appending a dx, dy shift after the matrix's current
 * transform.
 */
package org.mapsforge.map.android.graphics;

public class TIMatrix extends AndroidMatrix {
	public void postTranslate(float dx, float dy) {
		matrix.postTranslate(dx, dy);
	}
}
