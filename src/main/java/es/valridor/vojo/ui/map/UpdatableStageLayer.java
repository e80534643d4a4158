/*
 * Draws a stage polyline split at the user's progress, with the part up to lastVisitedIndex in
 * green, the rest in black, and the start-location marker on top. updatePolylineProgress moves
 * lastVisitedIndex from user positions, and each draw reads it to split the line. The green
 * section therefore follows the last position fed in. Both paths are rebuilt and shifted into
 * canvas coordinates on every draw, using the display model's tile size.
 */
package es.valridor.vojo.ui.map;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.res.ResourcesCompat;

import es.valridor.vojo.model.Stage;

import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class UpdatableStageLayer extends VojoLayer {
    /**
     * Cut-off distance, in the units MapUtil.calculateDistance returns, beyond which a point
     * cannot become the visited one.
     */
    private static final double USER_DISTANCE_THRESHOLD = 2000;
    public Stage stage;
    private Paint paintStroke;
    private Paint secondaryPaintStroke;

    private int lastVisitedIndex = 0; // index of the last point of the
    // polyline reached by the user.

    private Activity c;

    private Bitmap startMarkerBitmap;

    public UpdatableStageLayer(Activity c, Stage stage) {
        this.stage = stage;
        this.c = c;
        loadPaintValues();
    }

    private void loadPaintValues() {
        paintStroke = MapUtil.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK), 10, Style.STROKE);
        secondaryPaintStroke = MapUtil
                .createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN), 10, Style.STROKE);
        // Uses the stage's marker drawable, so the constructor assigns stage and c before calling
        // this.
        Drawable d = ResourcesCompat.getDrawable(c.getResources(), stage.drawableStartMarker, c.getTheme());
        startMarkerBitmap = AndroidGraphicFactory.convertToBitmap(d);
    }

    /**
     * Given the user position, stores the index of the closest point in the
     * polyline that is nearer than the distance threshold and nearer than the
     * last visited point.
     *
     * @param usrPosition
     */
    public void updatePolylineProgress(LatLong usrPosition) {
        if (usrPosition != null) {
            List<LatLong> points = stage.bbpolyline.getPoints();
            if (!points.isEmpty()) {
                // When lastVisitedIndex is at or beyond the end of the point list, no update
                // happens.
                if (lastVisitedIndex < points.size()) {
                    int initPos = 0;
                    // The current point's distance is the bar to beat. The index changes only to a
                    // point strictly closer than both this distance and the threshold.
                    double minDistance = MapUtil.calculateDistance(points.get(lastVisitedIndex), usrPosition);

                    // The scan starts at 0, so the index can move back to an earlier point that is
                    // closer. For example, if the last visited point is 3000 away, point 5 is 1500
                    // away and point 8 is 800 away, the index ends at 8.
                    for (int i = initPos; i < points.size(); i++) {
                        double d = MapUtil.calculateDistance(points.get(i), usrPosition);
                        if (d < USER_DISTANCE_THRESHOLD && d < minDistance) {
                            minDistance = d;
                            lastVisitedIndex = i;
                        }
                    }
                }

            }
        }// if null don't care in this case.
    }

    /**
     * Creates a {@link org.mapsforge.core.graphics.Path} from a list of Latslng
     * between <code>start and end</code>.
     */
    private Path getPathToDraw(List<LatLong> points, Point topLeftPoint, byte zoomLevel, int start, int end) {
        Path path = AndroidGraphicFactory.INSTANCE.createPath();

        int tileSize = displayModel.getTileSize();

        Projection p = new Projection();
        // end is inclusive and clamped by the list size, so passing points.size() draws through
        // the last point.
        for (int i = start; i <= end && i < points.size(); i++) {
            LatLong latLong = points.get(i);

            // Converts each point to world pixels, then subtracts the top-left point to get canvas
            // coordinates.
            calculateProjection(latLong, zoomLevel, tileSize, p);
            p.x -= topLeftPoint.x;
            p.y -= topLeftPoint.y;

            if (i == start)
                path.moveTo((float) p.x, (float) p.y);
            else {
                path.lineTo((float) p.x, (float) p.y);
            }
        }

        return path;
    }

    @Override
    public LatLong getPosition() {
        BoundingBox bb = stage.bbpolyline.getBoundingBox();
        return bb == null ? new LatLong(0, 0) : bb.getCenterPoint();
    }

    @Override
    protected boolean onTap(double x, double y) {
        return false;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint,
                                  int Tilesize) {

        List<LatLong> points = stage.bbpolyline.getPoints();
        if (points.isEmpty())
            return;

        // Both paths include the point at lastVisitedIndex, so the green and black sections join
        // there. When the index is 0, the done path holds a single point.
        Path pathDone = getPathToDraw(points, topLeftPoint, zoomLevel, 0, lastVisitedIndex);
        if (pathDone != null)
            canvas.drawPath(pathDone, secondaryPaintStroke);

        Path pathTodo = getPathToDraw(points, topLeftPoint, zoomLevel, lastVisitedIndex, points.size());
        if (pathTodo != null)
            canvas.drawPath(pathTodo, paintStroke);

        Location l = stage.bbpolyline.getInitLocation();
        if (l.getLatitude() != 0 || l.getLongitude() != 0) {// Just to
            // detect if the
            // location is set.
            int tileSize = displayModel.getTileSize();
            Projection p = new Projection();
            calculateProjection(l, zoomLevel, tileSize, p);
            {// Relative to the top left corner of the canvas.
                p.x -= topLeftPoint.x;
                p.y -= topLeftPoint.y;
            }

            int w, h;
            w = startMarkerBitmap.getWidth();
            h = startMarkerBitmap.getHeight();

            // Anchors the unscaled marker's bottom centre on the start location.
            int left = (int) (p.x - w / 2);
            int top = (int) (p.y - h);
            int right = left + w;
            int bottom = top + h;

            Rectangle bitmapRectangle = new Rectangle(left, top, right, bottom);
            Rectangle canvasRectangle = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());

            // The marker is drawn only when its box overlaps the canvas rectangle.
            if (canvasRectangle.intersects(bitmapRectangle)) {
                canvas.drawBitmap(startMarkerBitmap, left, top);
            }
        }
    }
}
