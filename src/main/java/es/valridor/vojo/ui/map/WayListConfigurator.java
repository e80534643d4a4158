/*
 * Turns a list of ways into an array of their polyline paths for the map, with the map UI enabled,
 * no markers and no centring.
 */
package es.valridor.vojo.ui.map;

import es.valridor.vojo.model.Way;

import java.util.List;

import org.mapsforge.map.layer.overlay.Marker;

/**
 * This class provides a polyline for each way
 * 
 * 
 */
public class WayListConfigurator implements IMapConfigurator {

    private String[] polylines;

    public WayListConfigurator(List<Way> wayList) {
        // Null or empty input yields an empty array, never null, so getPolyline always returns an
        // array.
        if(wayList==null || wayList.isEmpty()) {
            polylines=new String[0];
            return;
        }
        polylines=new String[wayList.size()];
        
        int i=0;
        // Keeps the list order, one entry per way, including duplicate paths.
        for(Way w:wayList){
            polylines[i] = w.bbpolyline.path;
            i++;
        }
    }

    @Override
    public String[] getPolyline(int configuratorMode) {
        // Returns the stored array itself, so a caller that changes it changes this configurator's
        // data.
        return  polylines;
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
