package es.valridor.vojo.ui.map;

import es.valridor.vojo.model.Stage;

import org.mapsforge.map.layer.overlay.Marker;

/**
 * Returns the necessary information to show one Polylines in the detailed stage
 * screen
 *
 */
public class StageDetailMapConfigurator implements IMapConfigurator {
    private Stage stage;

    public StageDetailMapConfigurator(Stage stage) {
        this.stage = stage;
    }

    @Override
    public String[] getPolyline(int mode) {
        // Always a one-element array with the stage's bbpolyline path; the stage is read on every
        // call, so it must be non-null.
        return new String[]{stage.bbpolyline.path};
    }

    @Override
    public boolean isMapUIEnabled(int configuratorMode) {
        return false;// Stages should be static, so the map shouldn't have UI
        // and the bounding box set is appropiatelly
    }

    @Override
    public Marker[] getMarkers(int mode) {
        // An empty array rather than null, so callers can iterate it without a null check.
        return new Marker[0];
    }

    @Override
    public boolean centerOnMap() {
        return false;
    }
}
