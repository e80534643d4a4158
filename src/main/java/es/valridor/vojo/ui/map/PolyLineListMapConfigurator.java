/*
 * Collects encoded polyline strings one at a time and hands them to the map as an array, with the
 * map UI enabled, no markers and no centring.
 */
package es.valridor.vojo.ui.map;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.map.layer.overlay.Marker;

/**
 * This class is a configurator to show multiple polylines in the map. Empty
 * polylines are ignored.
 */
public class PolyLineListMapConfigurator implements IMapConfigurator {
    private List<String> polylines = new ArrayList<String>();

    /**
     * TextUtils.isEmpty rejects both null and "", so the list never holds an empty entry.
     * Duplicates are kept.
     */
    public void addPolyline(String polyline) {
        if (!TextUtils.isEmpty(polyline))
            polylines.add(polyline);
    }

    @Override
    public String[] getPolyline(int configuratorMode) {
        // Returns null rather than an empty array when nothing was added. Otherwise it returns a
        // new array in insertion order.
        return polylines.size() == 0 ? null : polylines.toArray(new String[polylines.size()]);
    }

    @Override
    public boolean isMapUIEnabled(int configuratorMode) {
        return true;
    }

    @Override
    public Marker[] getMarkers(int mode) {
        return null;
    }

    @Override
    public boolean centerOnMap() {
        return false;
    }
}
