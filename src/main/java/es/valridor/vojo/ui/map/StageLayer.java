/*
 * Draws a stage polyline and a start-location marker on the map canvas. The constructors load a
 * stroke paint and a marker bitmap from resources. Each draw projects the polyline points and the
 * start location to world pixels for the current zoom, then shifts them by the top-left point into
 * canvas coordinates. It then strokes the path and, when showMarker is set, paints the marker if
 * it overlaps the canvas. mpath and mlocation are reused across draws, and draw is synchronized
 * around that shared state.
 */
package es.valridor.vojo.ui.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.res.ResourcesCompat;

import com.crashlytics.android.Crashlytics;

import es.valridor.vojoapp.R;

import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.StageAndroidPath;
import org.mapsforge.map.android.graphics.TIMatrix;

/**
 * Layer that represents the polyline through whitch the user should pass to
 * finish
 * the stage. It also represents where the stage should start.
 */
public class StageLayer extends VojoLayer {
    private Paint paintStroke;
    public BBPolyline polyline;
    private byte lastZoomLevel = -1;

    private VojoLayer.Projection mlocation;
    public boolean showMarker = true;

    private Context c;
    private StageAndroidPath mpath;

    private Bitmap startMarkerBitmap;

    /**
     * loadPaintValues reads resources through c, so c is assigned before it runs.
     */
    public StageLayer(Context c, BBPolyline polyline, int drawableColor, int drawableStartMarker) {
        this.polyline = polyline;
        this.c = c;
        loadPaintValues(drawableColor, drawableStartMarker);
    }

    public StageLayer(Context c, BBPolyline polyline) {
        this(c, polyline, R.color.stage_easy, R.drawable.stage_init_location_easy);
    }

    public StageLayer(Context c, BBPolyline polyline, int drawableColor) {
        this(c, polyline, drawableColor, R.drawable.stage_init_location_easy);
    }

    /**
     * The stroke is 10 wide in the resource colour. The drawable is converted once into a
     * mapsforge bitmap that every draw reuses.
     */
    private void loadPaintValues(int drawableColor, int drawableStartMarker) {
        int color = c.getResources().getColor(drawableColor);
        paintStroke = MapUtil.createPaint(color, 10, Style.STROKE);
        Drawable d = ResourcesCompat.getDrawable(c.getResources(), drawableStartMarker, c.getTheme());
        startMarkerBitmap = AndroidGraphicFactory.convertToBitmap(d);
    }

    private StageAndroidPath createStagePath(List<LatLong> points,
                                             byte zoomLevel, int tilesize) {
        // One path object is kept and cleared instead of allocating a new one on each rebuild.
        if (mpath == null)
            mpath = new StageAndroidPath();
        else
            mpath.clear();
        Projection p = new Projection();
        for (int i = 0; i < points.size(); i++) {
            LatLong latLong = points.get(i);
            // Null points are skipped, so the line continues straight to the next valid point.
            if (latLong != null) {
                try {
                    calculateProjection(latLong, zoomLevel, tilesize, p);
                } catch (Exception e) {// potentially unprintable point
                    Crashlytics.logException(e);
                }

                if (i == 0)
                    mpath.moveTo((float) p.x, (float) p.y);
                else
                    mpath.lineTo((float) p.x, (float) p.y);
            }
        }
        return mpath;
    }

    /**
     * mlocation holds the start location in world pixels until draw subtracts the top-left point
     * from it.
     */
    private void createStarterMark(Location initLocation, byte zoomLevel, int tilesize) {

        if (mlocation == null)
            mlocation = new Projection();

        calculateProjection(initLocation, zoomLevel, tilesize, mlocation);

    }

    @Override
    public LatLong getPosition() {
        // A polyline without a bounding box reports (0, 0) as its position.
        BoundingBox bb = polyline.getBoundingBox();
        return bb == null ? new LatLong(0, 0) : bb.getCenterPoint();
    }

    @Override
    protected boolean onTap(double x, double y) {
        return false;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel,
                                  Canvas canvas, Point topLeftPoint, int tileSize) {

        List<LatLong> points = polyline.getPoints();
        if (points.isEmpty())
            return;

        // The path and start mark are rebuilt whenever the zoom differs from lastZoomLevel,
        // because world pixel coordinates depend on the zoom.
        if (lastZoomLevel != zoomLevel) {
            createStagePath(points, zoomLevel, tileSize);
            createStarterMark(polyline.getInitLocation(), zoomLevel, tileSize);
        }

        // Converts world pixels to canvas pixels. For example, a point at world x 1000 with a
        // top-left x of 768 lands at canvas x 232.
        mpath.offset(-topLeftPoint.x, -topLeftPoint.y);
        mlocation.x -= topLeftPoint.x;
        mlocation.y -= topLeftPoint.y;

        if (mpath != null)
            canvas.drawPath(mpath, paintStroke);

        if (showMarker) {
            Location l = polyline.getInitLocation();
            if (l.getLatitude() != 0 || l.getLongitude() != 0) {// Just to
                // detect if
                // the
                // location
                // is set
                float scale = Math.min(zoomLevel / 15.0f, 1.0f);// not
                // showing a
                // size
                // bigger
                // than the
                // default
                // for bigger
                // map zooms

                int w = Double.valueOf(startMarkerBitmap.getWidth() * scale).intValue();
                // At zoom 12 the scale is 0.8, so a 50×60 bitmap is sized 40×48. From zoom 15
                // upward the scale stays 1.
                int h = Double.valueOf(startMarkerBitmap.getHeight() * scale).intValue();

                // Anchors the marker's bottom centre on the start location. With w 40 and h 48 at
                // (100, 200), left is 80 and top is 152.
                int left = (int) (mlocation.x - w / 2);
                int top = (int) (mlocation.y - h);
                // Right and bottom add the full scaled size, so the visibility test uses the whole
                // marker.
                int right = left + w;
                int bottom = top + h;

                // Skips drawing when the marker's box lies wholly outside the canvas. intersect
                // uses strict comparisons, so a box that only touches the canvas edge counts as
                // outside.
                boolean paint = intersect(0, 0, canvas.getWidth(), canvas.getHeight(), left, top, right, bottom);
                if (paint) {
                    TIMatrix matrix = new TIMatrix();
                    // The matrix places the bitmap at left/top and shrinks it by scale, matching
                    // the w and h used in the visibility test.
                    matrix.translate(left, top);
                    matrix.scale(scale, scale);
                    canvas.drawBitmap(startMarkerBitmap, matrix);
                }
            }
        }
    }

}
