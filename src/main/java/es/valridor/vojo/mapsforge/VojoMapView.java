/*
 * Configures the offline map for in-app use by hiding the scale bar and the built-in zoom controls
 * and keeping enabled, clickable and focusable in step. It also reacts to each position the
 * location overlay delivers. On a new position it recenters when followUser is set, and when
 * updateProgress is set it advances the progress of each UpdatableStageLayer added through
 * addLayer. It then requests a redraw.
 */
package es.valridor.vojo.mapsforge;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import es.valridor.vojo.ui.map.UpdatableStageLayer;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;

public class VojoMapView extends OfflineMapView {

    /**
     * Set through setUpdateProgress, and while false, new positions do not touch the stage layers.
     */
    boolean updateProgress = false;

    public VojoMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupMap();
    }

    public VojoMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        setupMap();
    }

    public VojoMapView(Context context, boolean forceOfflineMap) {
        super(context, forceOfflineMap);
        setupMap();
    }

    private void setupMap() {
        setEnabled(true);
        getMapScaleBar().setVisible(false);
        setBuiltInZoomControls(false);
    }

    private LatLong locationToLatLong(Location location) {
        // Yields null for a null location, and that null is then passed on to setCenter and
        // updatePolylineProgress.
        return location == null ? null : new LatLong(location.getLatitude(),
                location.getLongitude());
    }

    public void setUpdateProgress(boolean update) {
        updateProgress = update;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setEnabled(boolean mapEnabled) {
        super.setEnabled(mapEnabled);
        // All three flags are set together, so one setEnabled call makes the map fully interactive
        // or fully inert.
        super.setClickable(mapEnabled);
        super.setFocusable(mapEnabled);
    }

    @Override
    public void setClickable(boolean clickable) {
        // Clickable is treated like enabled, so disabling clicks also disables the view and its
        // focus.
        super.setEnabled(clickable);
        super.setClickable(clickable);
        super.setFocusable(clickable);

    }


    @Override
    public void onNewPosition(Location location) {
        LatLong where = locationToLatLong(location);
        if (followUser) {
            getModel().mapViewPosition.setCenter(where);
        }

        if (updateProgress) {
            // Only layers added through addLayer are scanned, not the tile layer or the location
            // overlay.
            for (Layer l : getLayers()) {
                if (l instanceof UpdatableStageLayer) {
                    ((UpdatableStageLayer) l).updatePolylineProgress(where);
                }
            }
        }
        // Invalidates once per position, after the center and any progress change.
        invalidate();
    }


}
