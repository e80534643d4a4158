/*
 * Base class for the app's map layers, adding Mercator projection helpers and tap handling in
 * canvas pixels. The four-argument draw called by the map records the zoom, top-left point and
 * tile size, then forwards to the subclass's draw. onTap reuses those stored values to turn a
 * tap's lat/long into canvas coordinates for the subclass's onTap. Projection is a mutable x/y
 * holder that the helpers fill in place. It can also nudge another position away from itself when
 * two markers nearly overlap.
 */
package es.valridor.vojo.ui.map;

import android.location.Location;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;

/**
 * This class is a general class for all the layers in the VojoMap.
 */
public abstract class VojoLayer extends Layer {

    /**
     * These three fields are set by draw and read by onTap, so a tap handled before the first draw
     * finds _topLeft still null.
     */
    int _tileSize;
    Point _topLeft;
    byte _zoomLevel;

    protected void calculateProjection(Location l, byte zoomLevel, int tileSize, Projection p) {
        calculateProjection(l.getLatitude(), l.getLongitude(), zoomLevel, tileSize, p);
    }

    protected void calculateProjection(LatLong l, byte zoomLevel, int tileSize, Projection p) {
        calculateProjection(l.latitude, l.longitude, zoomLevel, tileSize, p);
    }

    public static void calculateProjection(double latitude, double longitude, byte zoomLevel, int tileSize,
                                           Projection p) {
        // The world map is tileSize·2^zoom pixels square. A tileSize of 256 at zoom 2 gives 1024,
        // so longitude 0 maps to x 512.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, tileSize);
        p.x = MercatorProjection.longitudeToPixelX(longitude, mapSize);
        p.y = MercatorProjection.latitudeToPixelY(latitude, mapSize);
    }

    public boolean intersect(int aleft, int atop, int aright, int abottom, int bleft, int btop, int bright,
                             int bbottom) {
        // Uses strict comparisons, so boxes that only share an edge do not intersect, e.g. a
        // spanning 0..100 and b starting at 100.
        return (aleft < bright && bleft < aright && atop < bbottom && btop < abottom);
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        Projection p = new Projection();
        calculateProjection(tapLatLong.latitude, tapLatLong.longitude, _zoomLevel, _tileSize, p);
        p.x -= _topLeft.x;
        p.y -= _topLeft.y;
        return onTap(p.x, p.y);
    }

    protected abstract boolean onTap(double x, double y);

    @Override
    public void draw(BoundingBox bbox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        _zoomLevel = zoomLevel;
        _topLeft = topLeftPoint;
        _tileSize = displayModel.getTileSize();
        draw(bbox, zoomLevel, canvas, topLeftPoint, _tileSize);
    }

    protected abstract void draw(BoundingBox bbox, byte zoomLevel, Canvas canvas, Point topLeftPoint, int tileSize);


    public class Projection {
        public double x, y;

        /**
         * Counts how many times this position has pushed another away, which picks the next
         * direction.
         */
        private int timesOver = 0;

        public Projection() {
        }

        public Projection(Projection p) {
            this.x = p.x;
            this.y = p.y;
        }

        /**
         * Shifts p only when it lies within 20 px of this position on both axes, and returns
         * whether it did.
         */
        public boolean recalculatePosition(Projection p, int offset) {
            boolean recalculated = false;
            // Don't add extra distance to location (p) if it's not necessary,
            // it's only wanted to avoid marker overlapping to each other.
            if (Math.abs(p.x - this.x) < 20 && (Math.abs(p.y - this.y) < 20)) {
                recalculate(p, timesOver++, offset);
                recalculated = true;
            }
            return recalculated;
        }

        private void recalculate(Projection p, int times, int offset) {
            long xx = 0;
            long yy = 0;

            // Cycles through eight directions around the position. With offset 10, the first
            // overlap moves p by (−10, 0), the second by (−10, +10) and the third by (0, +10). The
            // ninth repeats the first.
            switch (times % 8) {
                case 0:
                    xx = -offset;
                    yy = 0;
                    break;
                case 1:
                    xx = -offset;
                    yy = offset;
                    break;
                case 2:
                    xx = 0;
                    yy = offset;
                    break;
                case 3:
                    xx = offset;
                    yy = offset;
                    break;
                case 4:
                    xx = offset;
                    yy = 0;
                    break;
                case 5:
                    xx = offset;
                    yy = -offset;
                    break;
                case 6:
                    xx = 0;
                    yy = -offset;
                    break;
                case 7:
                    xx = -offset;
                    yy = -offset;
                    break;

                default:
                    break;
            }

            p.x += xx;
            p.y += yy;
        }
    }

}
