/*
 * Shows a mapsforge map that uses either a locally stored vector map file for the current trip way
 * or downloaded raster tiles, with a user-location marker on top. Setup creates the tile cache
 * first, then the start position, then the base tile layer at index 0, and last the location
 * overlay, so overlays added later through addLayer land between the two. The tile layer can be
 * swapped at runtime, and the old layer is removed and destroyed before its replacement is added.
 * Subclasses implement onNewPosition, which the overlay calls while the view is resumed.
 */
package es.valridor.vojo.mapsforge;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import es.valridor.lib.util.TLog;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.ui.map.MutableBoundingBox;
import es.valridor.vojoapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.OfflineTileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.VojoRenderTheme;

public abstract class OfflineMapView extends MapView implements OnMapPositionListener {
    private static final String TAG = OfflineMapView.class.getSimpleName();
    /**
     * Shared by whichever tile layer is active, so swapping layers keeps the cache; it is
     * destroyed only in onDestroy.
     */
    private TileCache tileCache;
    private TileLayer<?> tileLayer;
    private VojoLocationOverlay myLocationOverlay;
    private MutableBoundingBox boundingBox;
    /**
     * Layers added through addLayer, tracked separately so clearLayers can remove only these and
     * leave the tile layer and location overlay in place.
     */
    private ArrayList<Layer> myOwnLayers = new ArrayList<>();
    /**
     * Passed to the overlay on resume: true makes the map center on the next location fix.
     */
    protected boolean centerUser = true;
    /**
     * Passed to the overlay as snap-to-location, and read by subclasses when a new position
     * arrives.
     */
    protected boolean followUser = false;

    public static final byte DEFAULT_ZOOM = 6;
    public static final byte DEFAULT_MIN_ZOOM = 3;
    public static final byte DEFAULT_MAX_ZOOM = 16;

    public OfflineMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The offline tile layer is not forced here, so a readable map file for the current way is
        // used when one exists.
        setupVojoMap(context, false);
    }

    public OfflineMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        setupVojoMap(context, false);
    }

    public OfflineMapView(Context context, boolean forceOfflineLayer) {
        super(context);
        setupVojoMap(context, forceOfflineLayer);
    }

    private void setupVojoMap(Context c, boolean forceOfflineMap) {
        tileCache = AndroidUtil.createTileCache(this.getContext(), "mapcache",
                getModel().displayModel.getTileSize(), 1.2f,
                getModel().frameBufferModel.getOverdrawFactor());

        // The last stored location gives the start center at DEFAULT_ZOOM, so the view has a
        // position before any fix or bounding box arrives.
        Location loc = VojoPrefs.readLastLocation(c);
        MapPosition defaultPosition = new MapPosition(new LatLong(loc.getLatitude(), loc.getLongitude()), DEFAULT_ZOOM);
        getModel().mapViewPosition.setMapPosition(defaultPosition);
        getModel().mapViewPosition.setZoomLevelMax(DEFAULT_MAX_ZOOM);
        getModel().mapViewPosition.setZoomLevelMin(DEFAULT_MIN_ZOOM);

        try {
            File mapFile = getCurrentMapFile(c);
            // Falls back to downloaded tiles when forced or when the current way has no readable
            // map file.
            if (forceOfflineMap || mapFile == null) {
                setOfflineTileLayer();
            } else {
                setDownloadedMapTileLayer(VojoPrefs.getTripWayId(getContext()));
            }
        } catch (Throwable e) {
            // Any failure is only logged, so construction still finishes and the location overlay
            // is added, possibly with no tile layer.
            TLog.e(TAG, "Error loading tile render layer " + e.getMessage());
        }

        // load the location overlay bitmap
        Drawable drawable = ResourcesCompat.getDrawable(c.getResources(), R.drawable.my_location, c.getTheme());
        Bitmap myLocationBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        myLocationOverlay = new VojoLocationOverlay(c, getModel().mapViewPosition, myLocationBitmap);
        myLocationOverlay.setDisplayModel(getModel().displayModel);
        // Added after the tile layer, so it is drawn on top of it.
        getLayerManager().getLayers().add(myLocationOverlay);
    }

    /**
     * For the current trip way, returns the file that holds its map.
     * It returns the map for the way (if it exists) or null.
     *
     * @param c The context
     * @return as stated
     */
    private File getCurrentMapFile(Context c) {
        final String way = VojoPrefs.getTripWayId(c);
        return getMapFileForWay(c, way);
    }

    /**
     * Returns the map file path for a particular way
     *
     * @param c   the context
     * @param way the way
     * @return The map file path, or null if it doesn't exist or can't be read
     */
    private File getMapFileForWay(Context c, String way) {

        File mapFile = null;
        if (way != null) {
            // The file name is "w" + way + ".map" inside the cache directory, so way "12" gives
            // w12.map.
            mapFile = new File(VojoPrefs.getCacheDir(c), "w" + way + ".map");
            if (!mapFile.exists() || !mapFile.canRead()) {
                mapFile = null;
            }
        }
        return mapFile;
    }

    public void setOfflineTileLayer() {
        boolean tileLayerLoaded = tileLayer != null;
        // Already showing downloaded tiles, so the existing layer and its state are kept.
        if (tileLayerLoaded && (tileLayer instanceof OfflineTileDownloadLayer)) {
            // Nothing to do
        } else {
            if (tileLayerLoaded && getLayerManager().getLayers().contains(tileLayer))
                getLayerManager().getLayers().remove(tileLayer);

            if (tileLayerLoaded)
                tileLayer.onDestroy();
            final OfflineTileDownloadLayer l = new OfflineTileDownloadLayer(
                    tileCache,
                    getModel().mapViewPosition,
                    OpenStreetMapMapnik.INSTANCE,
                    AndroidGraphicFactory.INSTANCE);

            tileLayer = l;
            // Resets the limit that a rendered map file may have raised to 20.
            getModel().mapViewPosition.setZoomLevelMax(DEFAULT_MAX_ZOOM);
            // Index 0 keeps the base tiles beneath every overlay.
            getLayerManager().getLayers().add(0, l);
        }
    }

    public void setDownloadedMapTileLayer(String wayId) {
        boolean tileLayerLoaded = tileLayer != null;
        File mapFile = getMapFileForWay(getContext(), wayId);
        if (mapFile == null) {
            setOfflineTileLayer();
        } else {
            if (tileLayerLoaded && (tileLayer instanceof TileRendererLayer)) {
                MapDataStore ds = ((TileRendererLayer) tileLayer).getMapDataStore();
                // Returns early only when the current data store is a MyMapFile whose file name
                // matches the requested one.
                if (ds instanceof MyMapFile) {
                    MyMapFile mf = (MyMapFile) ds;
                    if (mf.filename.equals(mapFile.getName()))
                        return;
                }
            }

            if (tileLayerLoaded && getLayerManager().getLayers().contains(tileLayer))
                getLayerManager().getLayers().remove(tileLayer);
            if (tileLayerLoaded)
                tileLayer.onDestroy();

            try {
                tileLayer = new TileRendererLayer(
                        tileCache,
                        new MapFile(mapFile),
                        getModel().mapViewPosition,
                        false,
                        true,
                        AndroidGraphicFactory.INSTANCE);
            } catch (Exception e) {
                // A map file that cannot be opened is deleted, so later calls for this way find no
                // file and go straight to downloaded tiles.
                mapFile.delete();
                setOfflineTileLayer();
                return;
            }
            // Rendered vector maps allow deeper zoom than the downloaded tiles, whose limit is
            // DEFAULT_MAX_ZOOM.
            getModel().mapViewPosition.setZoomLevelMax((byte) 20);

            try {
                ((TileRendererLayer) tileLayer).setXmlRenderTheme(new VojoRenderTheme(getContext(), "vojorender.xml"));
            } catch (FileNotFoundException e) {
                ((TileRendererLayer) tileLayer).setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
                // The built-in theme is set before logging, so the layer can still render without
                // the asset theme.
                TLog.e(TAG, "file vojorender.xml not found");
            }
            tileLayer.setDisplayModel(getModel().displayModel);

            getLayerManager().getLayers().add(0, tileLayer);
        }
    }


    public void onResume() {
        // Only the download layer has resume and pause hooks, and a renderer layer is left
        // untouched.
        if (tileLayer instanceof OfflineTileDownloadLayer)
            ((OfflineTileDownloadLayer) tileLayer).onResume();
        myLocationOverlay.setSnapToLocationEnabled(followUser);
        myLocationOverlay.enableMyLocation(centerUser);
        // This view is registered as the listener so it receives each accepted position through
        // onNewPosition.
        myLocationOverlay.setMapPositionListener(this);
    }

    public void onPause() {
        if (tileLayer instanceof OfflineTileDownloadLayer)
            ((OfflineTileDownloadLayer) tileLayer).onPause();
        myLocationOverlay.disableMyLocation();
        // After this, no onNewPosition calls reach the view until the next onResume.
        myLocationOverlay.removeMapPositionListener(this);
    }

    public void onDestroy() {
        if (tileLayer != null)
            tileLayer.onDestroy();
        if (tileCache != null)
            tileCache.destroy();
        if (myLocationOverlay != null)
            myLocationOverlay.onDestroy();

        try {
            getLayerManager().getLayers().clear();
        } catch (Exception ignored) {
        }
        // Only the list is emptied here, because the layers themselves were dropped from the
        // manager just above.
        myOwnLayers.clear();

        // With the list set to null, a later clearLayers returns at once.
        myOwnLayers = null;
        myLocationOverlay = null;
        tileLayer = null;

        // Releases the underlying MapView after the layers and cache have been destroyed.
        destroy();
    }

    /**
     * Keeps the file name so a data store can be matched against a requested map file without
     * reopening it.
     */
    class MyMapFile extends MapFile {
        String filename;

        public MyMapFile(File f) {
            super(f);
            filename = f.getName();
        }
    }

    /**
     * Fits the zoom and gps coordinates in order to see the whole track.
     */
    private void fitBounds() {
        if (boundingBox == null)
            return;

        // The dimension is null until the view has been measured, so this method is called again
        // from onAttachedToWindow and onSizeChanged.
        Dimension dim = getModel().mapViewDimension.getDimension();
        if (dim == null) {
            TLog.e("MAP", "Null dimension");
            // The dimensions are not set yet, so we just set the default
            // zoom and center it.
            MapPosition newPosition = new MapPosition(boundingBox.getCenter(), DEFAULT_ZOOM);
            getModel().mapViewPosition.setMapPosition(newPosition);
        } else {
            int zoom = LatLongUtils.zoomForBounds(dim, boundingBox.getBoundingBox(0), getModel().displayModel.getTileSize());
            // Zoom is clamped to at least 1; for example, a computed 0 becomes 1.
            byte newZoom = (byte) Math.max(1, zoom);
            MapPosition newPosition = new MapPosition(boundingBox.getCenter(), newZoom);
            getModel().mapViewPosition.setMapPosition(newPosition);
        }
    }

    public synchronized void setBoundingBox(MutableBoundingBox bb) {
        if (bb != null) {
            boundingBox = bb;
            fitBounds();
        }
    }

    @SuppressWarnings("unused")
    public synchronized void setBoundingBox(BoundingBox bb) {
        if (bb != null) {
            // The corners are copied into a new MutableBoundingBox, so later updateBoundingBox
            // calls work on this copy and never on the caller's box.
            boundingBox = new MutableBoundingBox(bb.minLatitude, bb.minLongitude, bb.maxLatitude, bb.maxLongitude);
            fitBounds();
        }
    }

    public synchronized void updateBoundingBox(MutableBoundingBox bb) {
        // With no stored box, this behaves like setBoundingBox, and a null argument is ignored.
        if (boundingBox == null) {
            setBoundingBox(bb);
        } else {
            // The stored box is changed in place by extend, and the view is then refitted to the
            // result.
            boundingBox.extend(bb);
            fitBounds();
        }
    }

    public void addLayer(Layer l) {
        myOwnLayers.add(l);
        try {
            // Inserting at size - 1 puts the layer just below the last layer, normally the
            // location overlay. For example, [tile, overlay] becomes [tile, new, overlay].
            int counter = getLayerManager().getLayers().size();
            getLayerManager().getLayers().add(counter - 1, l);
        } catch (Exception ignored) {
        }
    }

    public void removeLayer(Layer l) {
        myOwnLayers.remove(l);
        try {
            getLayerManager().getLayers().remove(l);
        } catch (Exception ignored) {
        }
    }

    public void clearLayers() {
        if (myOwnLayers == null)
            return;

        for (Layer l : myOwnLayers) {
            getLayerManager().getLayers().remove(l);
        }
        myOwnLayers.clear();
    }

    public List<Layer> getLayers() {
        // Returns the live list, so callers see later additions and removals.
        return myOwnLayers;
    }

    public void setFollowUser(boolean follow) {
        followUser = follow;
        myLocationOverlay.setSnapToLocationEnabled(followUser);
    }

    public void setCenterUser(boolean center) {
        centerUser = center;
        myLocationOverlay.enableMyLocation(centerUser);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refits any bounding box set before the view had a size.
        fitBounds();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            super.onSizeChanged(w, h, oldw, oldh);
        } catch (Error ignored) {
            TLog.e(TAG, "Error while onSizeChanged?", ignored);
        }

        fitBounds();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Asks the parent not to intercept this gesture from its first event, so pans and
                // zooms stay on the map.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Keep the parent from intercepting the touch gestures on the map
                break;
        }

        return super.onTouchEvent(event);
    }
}
