/*
 * Shows a set of ways either as a list or on a map, switched by two toolbar buttons that share the
 * listVisible flag. The set comes from the hosting activity's intent when it carries ways, which
 * puts the fragment in user-trip mode with TripListAdapter and this fragment as its listener.
 * Otherwise it comes from Way.listAll() with WayListAdapter. After the views are built, a server
 * request updates the adapter's ways that match by id. Tapping a row either fetches that trip's
 * stages and opens the route list, or opens the way description.
 */
package es.valridor.vojo.ui.way;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoFragment;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.mapsforge.VojoMapView;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.TrackingData;
import es.valridor.vojo.model.Way;
import es.valridor.vojo.requests.TripStageListRequest;
import es.valridor.vojo.requests.WayListServerInfoRequest;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojo.ui.map.MutableBoundingBox;
import es.valridor.vojo.ui.map.StageLayer;
import es.valridor.vojo.ui.way.stage.RouteListActivity;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WayListFragment extends VojoFragment implements TripListAdapter.TripListener {
    /**
     * Intent extra keys read in onCreateView; the user id is read only when the custom way array
     * is non-empty.
     */
    static final String EXTRA_CUSTOM_WAYS = "extra.customway";
    static final String EXTRA_USER_ID = "extra.userid";
    static final String EXTRA_VIEW_MODE = "extra.vm";


    private List<Way> wayList;
    private View viewAsList;
    private View viewAsMap;
    private ArrayAdapter<Way> adapter = null;
    private ListView listView;
    private VojoMapView mapView;
    /**
     * Starts false so that the first clickOnList call, made in setupListView, actually applies the
     * list state and button colours.
     */
    private boolean listVisible = false;

    /**
     * Set on the first switch to the map, so way layers are added to the map view at most once per
     * fragment instance.
     */
    boolean mapConfigured = false;
    private String userId;
    private boolean viewMode;
    /**
     * True only when the intent supplied at least one way; it selects the adapter and what a row
     * tap does.
     */
    private boolean isUserTrip;

    public static WayListFragment instance() {
        return new WayListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_way, container, false);

        // Reset before reading the intent, so a missing or empty extra leaves the fragment in the
        // default all-ways mode.
        isUserTrip = false;
        Intent i = getActivity().getIntent();
        if (i != null && i.getExtras() != null) {
            viewMode = i.getBooleanExtra(EXTRA_VIEW_MODE, false);
            Way[] ways = Way.toMyObjects(i.getParcelableArrayExtra(EXTRA_CUSTOM_WAYS));
            // An empty array leaves wayList null, which makes setupListView fall back to
            // Way.listAll().
            if (ways != null && ways.length > 0) {
                wayList = new ArrayList<>(ways.length);
                for (Way w : ways) {
                    wayList.add(w);
                }
                userId = i.getStringExtra(EXTRA_USER_ID);
                isUserTrip = true;
            }
        }


        viewAsList = rootView.findViewById(R.id.ab_list);
        viewAsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnList(v);
            }
        });
        viewAsMap = rootView.findViewById(R.id.ab_map);
        viewAsMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnMap(v);
            }
        });

        // Must run before the title is set, because it fills wayList when the intent gave none.
        setupListView(rootView, inflater);

        // create actionbar title
        TextView toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.title_toolbar_ways, wayList.size()));

        // Started only after the adapter exists, since server results are matched against the
        // adapter's items.
        requestWayServerInfo();

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the map view, then drops the list, adapter and way list references.
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        mapView = null;

        adapter.clear();

        listView = null;
        adapter.clear();
        adapter = null;
        wayList.clear();
        wayList = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setTitle(R.string.title_activity_ways);
    }

    /**
     * A null wayList means default mode. Both branches then copy every way from wayList into the
     * chosen adapter.
     */
    private void setupListView(View rootView, LayoutInflater inflater) {
        if (wayList == null) {
            wayList = Way.listAll();
            adapter = new WayListAdapter(getActivity());
        } else {
            adapter = new TripListAdapter(getActivity(), userId, this);
        }
        for (Way w : wayList) {
            adapter.add(w);
        }

        listView = (ListView) rootView.findViewById(R.id.dlist);
        mapView = (VojoMapView) rootView.findViewById(R.id.dmap);
        mapView.setOfflineTileLayer();

        // With listVisible still false, this shows the list, hides the map and marks the list
        // button as selected.
        clickOnList(listView);

        // Blocking descendant focus keeps row clicks reaching the item listener even if a row
        // holds focusable widgets.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ignore the number of headerviews
                int i = position - listView.getHeaderViewsCount();
                clickOnItem(i, view);
            }
        });

        listView.setAdapter(adapter);
    }

    /**
     * Runs the server-info request; the inner callbacks read and refresh this fragment's adapter.
     */
    private void requestWayServerInfo() {
        new WayListServerInfoRequest(getActivity()) {

            @Override
            protected void onWaysServerInfoRequest(JSONArray info) {
                if (info != null) {
                    int n = 0;
                    // Each entry's "_id" is looked up among the adapter items. Matches are counted
                    // so the list is redrawn only when at least one way changed.
                    for (int i = 0; i < info.length(); i++) {
                        JSONObject o = info.optJSONObject(i);
                        Way w = findWay(o.optString("_id"));
                        if (w != null) {
                            n++;
                            w.updateServerInfo(o);
                        }
                    }
                    if (n > 0) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            // A failed request is ignored; the list keeps its local data.
            @Override
            protected void onFailedWaysServerInfoRequest(RequestResult result) {
            }

            // Linear scan over the adapter, returning the first way whose id equals wayId. It
            // returns null when there is no match or the adapter has already been released.
            private Way findWay(String wayId) {
                if (WayListFragment.this.adapter != null) {
                    Way way = null;
                    for (int i = 0; i < WayListFragment.this.adapter.getCount(); i++) {
                        Way w = WayListFragment.this.adapter.getItem(i);
                        if (w._id.equals(wayId)) {
                            return w;
                        }
                    }
                    return way;
                }
                return null;
            }
        }.execute(false);
    }

    /**
     * Fetches the stages of w's trip for this fragment's user id. On success it copies them into a
     * mutable list and opens the route list; on failure it shows the not-connected notice.
     */
    private void requestTripStages(final Way w) {
        TripStageListRequest request = new TripStageListRequest(getActivity(), userId, w.tripId) {

            @Override
            protected void onTripStageListRequest(String userId, String tripId, Stage[] stages) {
                List<Stage> stagelist = new ArrayList<>(Arrays.asList(stages));
                RouteListActivity.openActivity(getActivity(), w._id, w.title, stagelist, true, true);
            }

            @Override
            protected void onFailedTripStageListRequest(RequestResult result) {
                VojoUIUtils.notConnected(getActivity());
            }
        };
        request.execute();
    }

    private void clickOnItem(final int position, View v) {
        final Way w = adapter.getItem(position);
        if (isUserTrip) {
            requestTripStages(w);
        } else {
            // When a trip id is stored in preferences, the description opens in view mode. Because
            // viewMode is a field, it stays true for later taps too.
            if (viewMode == false && VojoPrefs.getTripId(getActivity()) != null) {
                viewMode = true;
            }

            WayDescriptionActivity.openActivity(getActivity(), w, viewMode);
        }
    }

    public void clickOnList(View v) {
        // Guarded so that tapping the already selected button does nothing.
        if (!listVisible) {
            listVisible = true;
            viewAsList.setBackgroundResource(R.color.bgcolor_toolbar_selected);
            viewAsMap.setBackgroundResource(R.color.bgcolor_toolbar);
            mapView.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    public void clickOnMap(View v) {
        if (listVisible) {
            listVisible = false;
            viewAsMap.setBackgroundResource(R.color.bgcolor_toolbar_selected);
            viewAsList.setBackgroundResource(R.color.bgcolor_toolbar);
            mapView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);

            // Layers and bounds are built only on the first switch to the map.
            if (mapConfigured == false) {
                mapConfigured = true;

                mapView.setCenterUser(false);
                // Created lazily, so when no way has a bbpolyline, bbox stays null and the map
                // bounds are left untouched.
                MutableBoundingBox bbox = null;
                for (Way w : wayList) {
                    if (w.bbpolyline != null) {
                        w.bbpolyline.getPoints();
                        // Each way with a polyline becomes a StageLayer with its marker turned
                        // off, and its box is merged into bbox.
                        StageLayer layer = new StageLayer(getActivity(), w.bbpolyline);
                        layer.showMarker = false;
                        if (w.bbpolyline != null) {
                            if (bbox == null) {
                                bbox = new MutableBoundingBox();
                            }

                            mapView.addLayer(layer);
                            bbox.extend(w.bbpolyline.getBoundingBox());
                        }
                    }
                }

                if (bbox != null) {
                    // The union of all the ways' boxes, passed through getBoundingBox(500), frames
                    // every layer at once.
                    mapView.setBoundingBox(bbox.getBoundingBox(500));
                }
            }
        }
    }

    /**
     * Finishes the current tracking first, then requests the stages of the given trip. On success
     * it opens the route list; on failure it offers a retry. A retry reruns the whole method,
     * including the finish step.
     */
    @Override
    public void redoTrip(final String wayId, final String wayName, final String tripId) {
        TrackingData td = VojoApp.trackData;
        td.finish(getActivity());

        TripStageListRequest request = new TripStageListRequest(getActivity(), userId, tripId) {

            @Override
            protected void onTripStageListRequest(String user, String trip, Stage[] stages) {
                RouteListActivity.openActivity(getActivity(), wayId, wayName, Arrays.asList(stages), false, true);
            }

            @Override
            protected void onFailedTripStageListRequest(RequestResult result) {
                FeedbackDialog.warning(getActivity(), R.string.alert_error_not_connected, R.string.btn_retry, new FeedbackDialog.FeedbackListenerAdapter() {
                    @Override
                    public void onClick(FeedbackDialog d, boolean back, boolean ok) {
                        if (ok) {
                            redoTrip(wayId, wayName, tripId);
                        }
                    }
                });
            }
        };
        request.execute();


    }

    /**
     * Asks for confirmation with a title that includes the way name. On OK it ends tracking,
     * clears the stored trip id and redraws the list so rows reflect the change.
     */
    @Override
    public void finishTrip(final String wayId, final String wayName, final String tripId) {
        String title = getString(R.string.feedback_finishing_route_title, wayName);
        FeedbackDialog.warning(getActivity(), title, R.string.btn_continue, new FeedbackDialog.FeedbackListenerAdapter() {
            @Override
            public void onClick(FeedbackDialog d, boolean back, boolean ok) {
                if (ok) {
                    VojoApp.trackData.finish(getActivity());
                    VojoPrefs.clearTripId(getActivity());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected boolean reuse() {
        return false;
    }
}
