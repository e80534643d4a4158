package es.valridor.vojo.mapsforge;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;

import es.valridor.lib.util.TLog;
import es.valridor.vojo.ui.map.VojoLayer;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.TIMatrix;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;

/**
 * A layer which shows the position of a gps/android location
 */
public class VojoLocationOverlay extends VojoLayer implements LocationListener {
    /**
     * Draws the accuracy circle and the position marker, and forwards accepted fixes to one
     * OnMapPositionListener.
     */
    private static final String TAG = VojoLocationOverlay.class.getSimpleName();
    private static final GraphicFactory GRAPHIC_FACTORY = AndroidGraphicFactory.INSTANCE;
    private static final int UPDATE_INTERVAL = 0;
    private static final int UPDATE_INTERVAL_LONG = 100;
    private static final int UPDATE_DISTANCE = 0;
    /**
     * Used with the network-only mode: updates at most every 100 ms and only after moving 60000 m.
     */
    private static final int UPDATE_DISTANCE_LONG = 60000;
    private Bitmap myLocationBitmap;
    private Bitmap myLocationWhitoutBearingBitmap;
    private Context context;
    private Location lastLocation;
    private boolean centerAtNextFix;
    private final Circle circle;
    private final MapViewPosition mapViewPosition;
    private boolean snapToLocationEnabled;
    private boolean myLocationEnabled;
    private OnMapPositionListener mapPositionListener;
    private boolean isDisplayModeSet = false;
    /**
     * Constructs a VojoLocationOverlay using the given paint objects.
     *
     * @param mapViewPosition    the MapViewPosition whose location will be used.
     * @param bitmap             int Bitmap to show at the user location.
     * @param circleFillPaint    Paint used to fill the circle that shows the accuracy of the GPS signal.
     * @param circleStrokePaint  the Paint used to stroke the circle that shows the accuracy of the GPS signal.
     * @param context            the context.
     */
    public VojoLocationOverlay(Context context, MapViewPosition mapViewPosition, Bitmap bitmap, Paint circleFillPaint,
                               Paint circleStrokePaint) {
        this.myLocationBitmap = bitmap;
        // load the location overlay bitmap
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.my_location2, context.getTheme());
        this.myLocationWhitoutBearingBitmap = AndroidGraphicFactory.convertToBitmap(drawable);

        this.mapViewPosition = mapViewPosition;
        this.circle = new Circle(null, 0, circleFillPaint, circleStrokePaint);
        this.context = context;
        // Starts from the application's stored fix, so draw() can show a marker before any new
        // update arrives.
        this.lastLocation = VojoApp.getFixedLocation();
    }

    /**
     * Constructs a VojoLocationOverlay using the given Drawable and default Paint objects.
     *
     * @param mapViewPosition the MapViewPosition whose location will be used.
     * @param bitmap          int Bitmap to show at the user location.
     * @param context         int the context.
     */
    public VojoLocationOverlay(Context context, MapViewPosition mapViewPosition, Bitmap bitmap) {
        this(context, mapViewPosition, bitmap, getDefaultCircleFill(), getDefaultCircleStroke());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disableMyLocation();
        // After this, enableMyLocation() and disableMyLocation() can no longer be used because
        // they need the context.
        context = null;
        mapPositionListener = null;
    }

    /**
     * Stops receiving location updates if currently enabled.
     */
    public synchronized void disableMyLocation() {
        if (this.myLocationEnabled) {
            this.myLocationEnabled = false;
            LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Starts receiving location updates if currently disabled.
     * Activities that use this overlay or MapView should call this method from their onResume() method.
     *
     * @param centerAtFirstFix if true the map will be centered to the user position as soon as it is available.
     * @return true if a location provider was found, false otherwise.
     * @see #disableMyLocation()
     */
    public synchronized boolean enableMyLocation(boolean centerAtFirstFix) {
        // centerAtNextFix changes only when a provider is available. Otherwise it keeps its
        // previous value.
        if (enableBestAvailableProvider(centerAtFirstFix)) {
            this.centerAtNextFix = centerAtFirstFix;
            return true;
        }
        return false;
    }

    /**
     * @return last seen location or null
     */
    public synchronized Location getLastLocation() {
        return this.lastLocation;
    }

    /**
     * @return true if the map will be centered at the next location fix, false otherwise.
     */
    public synchronized boolean isCenterAtNextFix() {
        return this.centerAtNextFix;
    }

    /**
     * @return tells whether we are currently subscribed to location updates, or not.
     */
    public synchronized boolean isMyLocationEnabled() {
        return this.myLocationEnabled;
    }

    /**
     * @return true if the map view will automatically center to received location fixes, false otherwise.
     */
    public synchronized boolean isSnapToLocationEnabled() {
        return this.snapToLocationEnabled;
    }

    /**
     * Enables or disables the "snap to location" functionality.
     * If enabled, the map view will be automatically centered to received location fixes
     *
     * @param snapToLocationEnabled if true the map will be centered to the user position every time it is available.
     */
    public synchronized void setSnapToLocationEnabled(boolean snapToLocationEnabled) {
        this.snapToLocationEnabled = snapToLocationEnabled;
    }

    private synchronized boolean enableBestAvailableProvider(boolean useGPS) {
        // This unsubscribes first, so repeated calls never register this listener twice.
        disableMyLocation();

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

        // With enabledOnly true, null means no suitable provider is enabled. The overlay then
        // stays disabled.
        String bestAvailableProvider = locationManager.getBestProvider(criteria, true);
        if (bestAvailableProvider == null) {
            return false;
        }
        try {
            // true asks for GPS and network with no time or distance limits. false asks for sparse
            // network updates only.
            if (useGPS) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, UPDATE_DISTANCE, this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL, UPDATE_DISTANCE, this);
            } else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL_LONG, UPDATE_DISTANCE_LONG, this);
            }
        } catch (Throwable e) {
            TLog.e(TAG, "Error whiele requesting location updates. ", e);
        }
        // The overlay is marked enabled even if the request threw, so a later disable still calls
        // removeUpdates().
        this.myLocationEnabled = true;
        return true;
    }

    /**
     * Converts an Android location to the corresponding LatLong.
     *
     * @param location the Android location to be converted.
     * @return the LatLong with the geographic coordinates taken from the Android location.
     */
    public static LatLong locationToLatLong(Location location) {
        return new LatLong(location.getLatitude(), location.getLongitude());
    }

    private static Paint getDefaultCircleFill() {
        return getPaint(GRAPHIC_FACTORY.createColor(50, 255, 106, 0), 0, Style.FILL);
    }

    private static Paint getDefaultCircleStroke() {
        return getPaint(GRAPHIC_FACTORY.createColor(70, 255, 106, 0), 10, Style.STROKE);
    }

    private static Paint getPaint(int color, int strokeWidth, Style style) {
        Paint paint = GRAPHIC_FACTORY.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    @Override
    protected void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, int tileSize) {
        // Nothing is drawn while not subscribed, even when lastLocation is set.
        if (myLocationEnabled == false)
            return;
        try {
            if (this.lastLocation != null) {
                // draw the accuracy circle
                this.circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);

                //// draw the location marker centered on the last location
                Projection myLocation = new Projection();
                calculateProjection(this.lastLocation, zoomLevel, tileSize, myLocation);
                myLocation.x -= topLeftPoint.x;
                myLocation.y -= topLeftPoint.y;
                Bitmap b = this.myLocationWhitoutBearingBitmap;
                // The offsets center the bitmap on the fix, e.g. a 48x48 bitmap starts 24 px left
                // of and above the projected point.
                int offsetX = -b.getWidth() / 2;
                int offsetY = -b.getHeight() / 2;
                int x1 = (int) (myLocation.x + offsetX);
                int y1 = (int) (myLocation.y + offsetY);

                int x2 = x1 + b.getWidth();
                int y2 = y1 + b.getHeight();
                if (intersect(0, 0, canvas.getWidth(), canvas.getHeight(), x1, y1, x2, y2)) {
                    // prepare a new transformation matrix
                    TIMatrix matrix = new TIMatrix();
                    matrix.translate(x1, y1);
                    canvas.drawBitmap(b, matrix);
                }
            }
        } catch (Exception e) {
            TLog.e(TAG, "Error in draw", e);
        }
    }

    @Override
    public synchronized void setDisplayModel(DisplayModel displayModel) {
        // Only the first call takes effect. Later calls keep the original display model.
        if (isDisplayModeSet == false) {
            isDisplayModeSet = true;
            super.setDisplayModel(displayModel);
            try {
                this.circle.setDisplayModel(displayModel);
            } catch (Exception e) {
                TLog.e(TAG, "Error in setDisplayModel", e);
            }
        }
    }

    @Override
    protected boolean onTap(double a, double b) {
        // Taps are never consumed, so they reach the layers below.
        return false;
    }

    public void setMapPositionListener(OnMapPositionListener mapPositionListener) {
        this.mapPositionListener = mapPositionListener;
    }

    public void removeMapPositionListener(OnMapPositionListener mapPositionListener) {
        // Clears whatever listener is set, regardless of the argument.
        this.mapPositionListener = null;
    }

    void setLocation(Location location) {
        // A fix at exactly 0,0 is treated as no fix and ignored.
        if (location != null && (location.getLatitude() != 0d || location.getLongitude() != 0d)) {
            this.lastLocation = location;
            if (mapPositionListener != null)
                mapPositionListener.onNewPosition(location);
            LatLong latLong = locationToLatLong(location);
            this.circle.setLatLong(latLong);
            // The radius is ten times the reported accuracy, e.g. 15 m accuracy gives a 150 m
            // circle.
            this.circle.setRadius(location.getAccuracy() * 10);
            if (this.centerAtNextFix || this.snapToLocationEnabled) {
                // A centerAtFirstFix request is used once. Snap-to-location keeps recentering on
                // every fix.
                this.centerAtNextFix = false;
                this.mapViewPosition.setCenter(latLong);
            }
            requestRedraw();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;
        synchronized (this) {
            boolean isBetterLocation = false;
            // Only fixes that the application reports as better are applied. If the application
            // context is not a VojoApp, no fix is ever applied.
            if (context.getApplicationContext() instanceof VojoApp) {
                VojoApp application = (VojoApp) context.getApplicationContext();
                isBetterLocation = application.updateLocation(location);
            }
            if (isBetterLocation) {
                setLocation(location);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        TLog.d(TAG, "onProviderDisabled " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        TLog.d(TAG, "onProviderEnabled " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        TLog.d(TAG, "onStatusChanged " + provider);
    }
}
