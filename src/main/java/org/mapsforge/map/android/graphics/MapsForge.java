/*
 * Wraps an Android platform bitmap in the mapsforge AndroidBitmap type through a static helper.
 */
package org.mapsforge.map.android.graphics;

import android.graphics.Bitmap;

public class MapsForge {
    public static AndroidBitmap toBitmap(Bitmap bitmap) {
        return new AndroidBitmap(bitmap);
    }
}
