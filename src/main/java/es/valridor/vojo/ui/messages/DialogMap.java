/*
 * Full-screen dialog that shows a single place or a route stage on a map. Callers configure it
 * with setLocation, setPoi or setStage before it is first shown, because onCreate reads those
 * fields once: a non-empty wayId selects the stage view, otherwise the location view. The location
 * view marks the point with a friend marker when a user id was given, plus either the point of
 * interest or a generic marker, and centers there at zoom 15. Setup errors are printed and
 * swallowed, and dismiss releases the map.
 */
package es.valridor.vojo.ui.messages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import es.valridor.vojo.mapsforge.FriendsMapLayer;
import es.valridor.vojo.mapsforge.VojoMapView;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.People;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.ui.map.ObjectMapLayer;
import es.valridor.vojo.ui.map.PoisMapLayer;
import es.valridor.vojo.ui.map.StageLayer;
import es.valridor.vojoapp.R;

import org.mapsforge.core.model.LatLong;

public class DialogMap extends Dialog implements View.OnClickListener, FriendsMapLayer.LoadFriendImageListener {

    private VojoMapView vmap;
    private double lng;
    private double lat;
    private FriendsMapLayer fml;
    /**
     * Non-empty only after setStage; decides which setup runs in onCreate.
     */
    private String wayId = null;
    private Stage stage = null;
    private PointOfInterest poi;
    private String user;

    public DialogMap(Context context) {
        super(context);
    }

    public DialogMap(Context context, int theme) {
        super(context, theme);
    }

    public DialogMap(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_map);
        getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        setTitle("");
        try {
            vmap = (VojoMapView) findViewById(R.id.dmap);
            // User tracking and progress updates are turned off so the map stays on the configured
            // point or stage.
            vmap.setUpdateProgress(false);
            vmap.setCenterUser(false);
            vmap.setFollowUser(false);

            if (TextUtils.isEmpty(wayId)) {
                setupLocationMap(vmap);
            } else {
                setupStageMap(vmap);
            }
            vmap.onResume(); // this will initialze the map properly
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void setupLocationMap(VojoMapView vmap) {
        vmap.setOfflineTileLayer();
        // center on
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);

        if (user != null) {
            // A user not found in People still gets a marker, from a Friend built with the id
            // alone.
            Friend f = People.get(user);
            if (f == null) {
                f = new Friend(user);
            }
            fml = new FriendsMapLayer(getContext());
            fml.update(getContext(), f, location.getLatitude(), location.getLongitude(), 0L);
            vmap.addLayer(fml);
            fml.setLoadFriendImageListener(this);
        }
        if (poi != null) {
            PoisMapLayer pml = new PoisMapLayer(getContext());
            pml.add(poi);
            vmap.addLayer(pml);
        } else {
            // Without a point of interest the location gets a generic people marker instead.
            ObjectMapLayer layer = new ObjectMapLayer();
            layer.add(getContext(), location, R.drawable.poi_people_x3);
            vmap.addLayer(layer);
        }

        vmap.getModel().mapViewPosition.setCenter(new LatLong(lat, lng));
        vmap.getModel().mapViewPosition.setZoomLevel((byte) 15);
    }

    private void setupStageMap(VojoMapView vmaps) {
        // Requires stage to be non-null whenever wayId is set; the view fits the stage's polyline
        // bounds instead of a fixed zoom.
        vmap.setDownloadedMapTileLayer(wayId);
        StageLayer sl = new StageLayer(getContext(), stage.bbpolyline, stage.drawableColor, stage.drawableStartMarker);
        vmap.addLayer(sl);
        vmap.setBoundingBox(stage.bbpolyline.getBoundingBox());
    }

    public void setLocation(double lat, double lng, String user) {
        this.lat = lat;
        this.lng = lng;
        this.user = user;
    }

    public void setLocation(Location location, String user) {
        setLocation(location.getLatitude(), location.getLongitude(), user);
    }

    public void setStage(String wayId, Stage stage) {
        this.wayId = wayId;
        this.stage = stage;
    }

    public void setPoi(PointOfInterest poi) {
        this.poi = poi;
        // Passing null as user means a POI dialog adds no friend layer unless setLocation is
        // called again afterwards.
        setLocation(poi.location.getLatitude(), poi.location.getLongitude(), null);
    }

    @Override
    public void dismiss() {
        // The map is paused and destroyed before the dialog goes away, mirroring the onResume in
        // onCreate.
        vmap.onPause();
        vmap.onDestroy();
        super.dismiss();
    }

    @Override
    public void onLoadFriendImage(String userId) {
        // ignore
    }

    @Override
    public void onClick(View v) {
        // A click routed here closes the dialog through the overriding dismiss, so the map is
        // released too.
        dismiss();
    }

}
