/*
 * Shows the stages of the stored trip as a list under a map, with a header holding a delete action
 * and a share button. onCreateView loads the trip stages through reloadFragmentData before
 * building the header and list, since both read tripStages. reloadFragmentData reloads the same
 * stages in place when the stored trip id is unchanged, and otherwise fetches the stages of the
 * new trip. Delete, once confirmed, hands the trip's stages to sync for removal, clears the trip
 * and track data, and opens the profile screen. Feedback is shown while no trip is active.
 */
package es.valridor.vojo.ui.way.stage;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.vojo.VojoFragment;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.mapsforge.VojoMapView;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.TripStage;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojo.ui.FragmentWithFeedback;
import es.valridor.vojo.ui.VojoMapHeaderListView;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojo.ui.map.MutableBoundingBox;
import es.valridor.vojo.ui.map.StageLayer;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.List;

import org.mapsforge.core.model.BoundingBox;

public class RouteListTripFragment extends FragmentWithFeedback {
    private String tripId;
    /**
     * Belongs to tripId and is only replaced when the stored trip id changes.
     */
    private List<TripStage> tripStages;
    private VojoMapView vmap;
    /**
     * Summed in setupHeaderView and also used by clickOnShare, so sharing shows the value from the
     * last view creation.
     */
    private double distance;
    private RouteListTripAdapter adapter = null;

    public static VojoFragment instance() {
        return new RouteListTripFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_route, container, false);
        init(rootView);
        // Must run before the header and list setup, which both read tripStages.
        reloadFragmentData();
        setupHeaderView(rootView);
        setupListView(inflater, rootView);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (vmap != null) vmap.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (vmap != null) vmap.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setTitle(R.string.menu_route);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (vmap != null) vmap.onDestroy();
    }

    private void setupHeaderView(View v) {
        // Reset first so that repeated view creation does not add onto the previous total.
        distance = 0;
        for (TripStage ts : tripStages) {
            distance += ts.stageDistance;
        }
        TextView toolbarTitle = (TextView)v.findViewById(R.id.toolbar_title);
        // The sum is divided by 1000 before formatting, so 12345 becomes 12.345 and is then shown
        // with one decimal.
        toolbarTitle.setText(getString(R.string.stage_toolbar_stages_and_distance_params, tripStages.size(), VojoUtil.toOneDecimal(distance / 1000)));
    }

    private void setupListView(LayoutInflater inflater, View v) {
        final VojoMapHeaderListView listview = (VojoMapHeaderListView)v.findViewById(R.id.list);
        adapter = new RouteListTripAdapter(getActivity());
        vmap = listview.getMapView();
        MutableBoundingBox bbox = null;
        // List items and map layers are added in the same pass, so the row order matches the layer
        // order.
        if (tripStages != null) {
            for (TripStage ts : tripStages) {
                adapter.add(ts);
                Stage s = ts.getStage();
                vmap.addLayer(new StageLayer(getActivity(),s.bbpolyline,s.drawableColor, s.drawableStartMarker));
                BoundingBox stagebb = s.bbpolyline.getBoundingBox();
                if (stagebb != null) {
                    if (bbox == null) {
                        bbox = new MutableBoundingBox(stagebb.minLatitude, stagebb.minLongitude, stagebb.maxLatitude, stagebb.maxLongitude);
                    } else {
                        bbox.extend(stagebb);
                    }
                }
            }
        }

        // The map is only reframed when some stage had bounds.
        if (bbox!=null) vmap.setBoundingBox(bbox.getBoundingBox(500));
        vmap.setUpdateProgress(false);
        vmap.setFollowUser(false);
        vmap.setCenterUser(false);
        View header2 = inflater.inflate(R.layout.header_route_with_delete, listview, false);
        // The header is added as not selectable.
        listview.addHeaderView(header2, null, false);
        View delete = header2.findViewById(R.id.action_delete);
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickOnDelete(v);
            }
        });
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StageDetailActivity.openStageActivity(
                    getActivity(),
                    adapter.getItem(position).getStage(), VojoPrefs.getTripWayId(getActivity()), getWayName());
            }
        });
        ImageView btnShare = (ImageView)v.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnShare();
            }
        });
    }

    private String getWayName() {
        String name = "";
        // The way name comes from the first trip stage, and is empty when the trip has no stages.
        if (tripStages.size() > 0) name = tripStages.get(0).wayName;
        return name;
    }

    public void clickOnShare() {
        String subject = getActivity().getString(R.string.share_message_route_subject, getWayName());
        String message = getActivity().getString(R.string.share_message_route,
            VojoApp.getUsername(), Integer.toString(tripStages.size()), VojoUtil.toOneDecimal(distance / 1000), getWayName());
        VojoUIUtils.share(getActivity(), subject, message);
    }

    private void clickOnDelete(View v) {
        FeedbackDialog.black(getActivity(), R.drawable.feedback_delete, R.string.feedback_route_delete_title, 0,
            R.string.feedback_route_delete_ok, R.string.btn_cancel,
            new FeedbackDialog.FeedbackListenerAdapter() {
                @Override
                public void onClick(FeedbackDialog d, boolean back, boolean ok) {
                    if (ok) {
                        // Deletion only acts while a trip is active. The stages are marked for the
                        // next sync to delete before the stored trip id and track data are
                        // cleared, and then the profile screen is opened.
                        if (VojoPrefs.isTripActive(getActivity())) {
                            for (TripStage s : TripStage.listByTripId(tripId)) {
                                s.updateStatus(TripStage.STATUS_DELETE);
                            }
                            TripStage.updateSyncByTripId(TripStage.SYNC_UPLOAD, tripId);
                            VojoPrefs.clearTripId(getActivity());
                            VojoApp.trackData.clear();
                            Draweritem.PROFILE.execute(getActivity(), getFragmentManager(), R.id.container);
                        }
                    }
                }
            });
    }

    protected void reloadFragmentData() {
        String currentTripId = VojoPrefs.getTripId(getActivity());
        // For the same trip, each stage reloads in place and the adapter, if already built, is
        // refreshed. Any other id, including the first call when tripId is still null, replaces
        // the list.
        if (tripId!=null && tripId.equals(currentTripId)) {
            for (TripStage ts : tripStages) ts.reload();
            if (adapter!=null) adapter.notifyDataSetChanged();
        } else {
            tripId = currentTripId;
            tripStages = TripStage.listByTripId(tripId);
        }
    }

    @Override
    protected boolean reuse() {
        return false;
    }

    @Override
    protected boolean checkFeedbackVisibility(TextView feedbackTitle) {
        // Feedback is visible exactly when no trip is active.
        return !VojoPrefs.isTripActive(getActivity());
    }

    @Override
    protected void clickOnFeedback() {
        String tripId = VojoPrefs.getTripId(getActivity());
        // TextUtils.isEmpty treats a null id as empty, so the WAYS item opens when no trip is
        // stored. ROUTE opens only when a trip exists but tracking has not started, and otherwise
        // nothing happens.
        if (TextUtils.isEmpty(tripId)) {
            Draweritem.WAYS.execute(getActivity(), getFragmentManager(), R.id.container);
        } else if (!VojoApp.trackData.isStarted()) {
            Draweritem.ROUTE.execute(getActivity(), getFragmentManager(), R.id.container);
        }
    }
}
