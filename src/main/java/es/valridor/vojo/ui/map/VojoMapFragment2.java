package es.valridor.vojo.ui.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.valridor.vojo.mapsforge.VojoMapView;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.layer.Layer;

/**
 * 
 * Map fragment that shows a list of layers and fits the map to their bounds.
 * 
 */
public class VojoMapFragment2 extends Fragment{
    private VojoMapView mapView;

    private List<Layer> layers = new ArrayList<>();

    private MutableBoundingBox layerbb;

    public String mapWay = null;

    /**
     * Instances are normally obtained through instance().
     */
    public VojoMapFragment2() {
    }

    public static VojoMapFragment2 instance() {
        return new VojoMapFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new VojoMapView(container.getContext(), true);

        // addLayer only records layers; they reach the map view only here, so layers added after
        // the view exists are not shown by it.
        for(Layer l:layers){
            mapView.addLayer(l);
        }

        // Does nothing when no layer with bounds was added.
        fitBounds();

        mapView.setCenterUser(false);

        if (mapWay != null) {
            mapView.setDownloadedMapTileLayer(mapWay);
        }

        return mapView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }

    /**
     * Adds a layer to be shown when the map view is created and extends the
     * bounds to fit. Layers without a bounding box are ignored.
     * @param l
     * @param bbox
     */
    public void addLayer(Layer l,BoundingBox bbox) {
        // A layer without a bounding box is not kept at all, so it is never drawn either.
        if (bbox != null) {
            layers.add(l);
            // The first box is copied into a mutable one; later boxes only widen it.
            if (layerbb == null) {
                layerbb = new MutableBoundingBox(bbox.minLatitude,bbox.minLongitude,bbox.maxLatitude,bbox.maxLongitude);
            } else {
                layerbb.extend(bbox);
            }
        }
    }

    public void fitBounds() {
        if (mapView != null && layerbb!=null) {
            // Does nothing before the view exists or when no bounds have been collected.
            mapView.setBoundingBox(layerbb.getBoundingBox(1000));
        }
    }

    public void clearLayers(){
        if(mapView!=null){ // If the map exist we should remove the layers
            mapView.clearLayers();
        }

        // Bounds reset too, so the next fit only covers layers added afterwards.
        layers.clear();
        layerbb=null;
    }

}
