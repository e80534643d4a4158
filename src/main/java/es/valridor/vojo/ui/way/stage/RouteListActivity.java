/*
 * Shows the stages of one way as a list under a map header, drawing each stage's polyline on the
 * map and framing the map on their combined bounds. onCreate reads the intent extras first,
 * because the way id, the stage list and the flags they set drive the list setup, the share button
 * and the server request that follow. Stages come from the parcelled list in the intent or, when
 * that is absent or empty, from Stage.listStagesByWay. A WayStagesServerInfoRequest then merges
 * server data into the matching stages held by the adapter and refreshes the rows. openActivity
 * builds the intent with the extras this activity reads.
 */
package es.valridor.vojo.ui.way.stage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.mapsforge.VojoMapView;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.requests.WayStagesServerInfoRequest;
import es.valridor.vojo.ui.VojoMapHeaderListView;
import es.valridor.vojo.ui.map.MutableBoundingBox;
import es.valridor.vojo.ui.map.StageLayer;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.model.BoundingBox;

public class RouteListActivity extends VojoActivity {
    /**
     * These keys are written by openActivity and read back in setupStages, so the two must stay in
     * step.
     */
    private static final String EXTRA_WAY_ID = "extra.wayid";
    private static final String EXTRA_WAY_NAME = "extra.wayname";
    private static final String EXTRA_STAGE_LIST = "extra.stagelist";
    private static final String EXTRA_VIEW_MODE = "extra.vm";
    private static final String EXTRA_CAN_START_TRACKER = "extra.strak";
    private static final String EXTRA_SHARE = "extra.share";

    private String wayId;
    private String wayName;
    private List<Stage> stages;
    /**
     * Sum of every stage's distance, built once in setupStages and shown in the toolbar title.
     */
    private double distance;
    private VojoMapView vmap;
    private RouteListAdapter adapter = null;

    /**
     * Set from the intent, then forced to true in setupListView while a trip is active. When it is
     * true the download header is left out, and stage detail is opened with true as its last
     * argument.
     */
    private boolean viewMode = false;
    private boolean share = true;
    private boolean canStartTracker = true;

    private int titleResource = R.string.title_activity_route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_route);
        // Order matters: setupListView needs wayId and stages from setupStages, and the request's
        // callbacks use the adapter that setupListView creates.
        setupStages();
        setupListView();
        setupShareButton();
        requestWayStagesServerInfo();
    }

    @Override
    protected void setupActionBar(ActionBar ab) {
        ab.setTitle(titleResource);
    }

    @Override
    public void onResume() {
        super.onResume();
        // vmap is only assigned in setupListView, so each lifecycle forward is guarded against it
        // being unset.
        if (vmap != null) vmap.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (vmap != null) vmap.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vmap != null) vmap.onDestroy();
    }

    private void requestWayStagesServerInfo() {
        new WayStagesServerInfoRequest(this, wayId) {
            @Override
            protected void onSuccess(JSONArray info) {
                // A null response is ignored. Only entries that match a stage are counted, so a
                // response with no known stage leaves the list untouched and skips the refresh.
                if (info == null) return;
                int n = 0;
                for (int i = 0; i<info.length();i++) {
                    JSONObject o = info.optJSONObject(i);
                    Stage s = findStage(o.optString("_id"));
                    if (s != null) {
                        n++;
                        s.updateServerInfo(o);
                    }
                }
                if (n>0) adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFail(RequestResult result) {

            }

            // Searches the adapter's backing list for the stage whose _id equals the server id
            // after normalisation, and returns null when nothing matches.
            private Stage findStage(String stageId) {
                Stage stage = null;
                String trimStageId = "";
                try {
                    // Parsing and re-printing strips leading zeros, so "012" becomes "12" and can
                    // equal a local _id. A non-numeric id leaves trimStageId at its initial value.
                    trimStageId = Integer.toString(Integer.parseInt(stageId));
                } catch (NumberFormatException e) {
                }
                // getCount() includes the leading spacer row, which has no item
                for (int i = 0; i < adapter.getCount() - 1; i++) {
                    Stage s = adapter.getItem(i);
                    if (s._id.equals(trimStageId)) {
                        stage = s;
                        break;
                    }
                }
                return stage;
            }
        }.execute(false);
    }

    private void setupStages() {
        wayId = getIntent().getExtras().getString(EXTRA_WAY_ID);
        wayName = getIntent().getExtras().getString(EXTRA_WAY_NAME);
        viewMode = getIntent().getExtras().getBoolean(EXTRA_VIEW_MODE, false);
        canStartTracker = getIntent().getExtras().getBoolean(EXTRA_CAN_START_TRACKER, true);
        share = getIntent().getExtras().getBoolean(EXTRA_SHARE, true);

        // A missing or empty parcelled list falls back to the stored stages of the way.
        Stage[] arrayStages = Stage.toMyObjects(
            getIntent().getParcelableArrayExtra(EXTRA_STAGE_LIST));
        if (arrayStages == null || arrayStages.length==0) {
            stages = Stage.listStagesByWay(wayId);
        } else {
            stages = new ArrayList<Stage>(Arrays.asList(arrayStages));
        }
        // Stages are numbered from 1 in list order, and their distances are summed in the same
        // pass. The field is not reset because onCreate runs this only once.
        int n = 1;
        for (Stage s : stages) {
            s.nstage = n++;
            distance += s.distance;
        }
    }

    private void setupShareButton() {
        View btnShare = findViewById(R.id.btn_share);
        // With sharing turned off the button is hidden rather than left without a listener.
        if (share) {
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickOnShare();
                }
            });
        } else {
            btnShare.setVisibility(View.GONE);
        }
    }

    private void setupListView() {
        VojoMapHeaderListView listview = (VojoMapHeaderListView)findViewById(R.id.list);
        listview.addFooterView(new View(this), null, true);
        vmap = listview.getMapView();
        vmap.setDownloadedMapTileLayer(wayId);
        MutableBoundingBox bbox = null;
        if (stages != null) {
            for (Stage s : stages) {
                // Each stage gets its own map layer with its colour and start marker. The bounding
                // box starts at the first stage that has bounds and grows with each later one, and
                // stages without bounds are skipped.
                vmap.addLayer(new StageLayer(this,s.bbpolyline,s.drawableColor, s.drawableStartMarker));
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
        // The map is only reframed when at least one stage had bounds.
        if (bbox != null) vmap.setBoundingBox(bbox.getBoundingBox(1000));
        vmap.setUpdateProgress(false);
        vmap.setFollowUser(false);
        vmap.setCenterUser(false);

        // An active trip overrides the intent's view mode, so the download header is not added and
        // clicks pass true as the flag.
        if (VojoPrefs.isTripActive(this)) viewMode = true;

        if (!viewMode) {
            // The header is added before setAdapter is called.
            View downloadMap = getLayoutInflater().inflate(R.layout.include_header_download_map, listview, false);
            listview.addHeaderView(downloadMap);
        }
        // Rows follow the order of stages, so a row's number matches its nstage.
        adapter = new RouteListAdapter(this);
        if (stages != null) {
            for (Stage s : stages) {
                adapter.add(s);
            }
        }
        TextView toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.stage_toolbar_stages_and_distance_params, stages.size(), VojoUtil.toKilometers(distance)));
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position - 1 skips the adapter's leading spacer row and maps the row to its
                // index in the backing stage list.
                StageDetailActivity.openStageActivity(
                    RouteListActivity.this,
                    adapter.getItem(position-1), wayId, wayName, viewMode || !canStartTracker);
            }
        });
    }

    public void clickOnShare() {
        // Sums the distances afresh from stages instead of reading the field; the result is the
        // same.
        double distance = 0;
        for (Stage s : stages) {
            distance += s.distance;
        }
        String subject = getString(R.string.share_message_route_subject, wayName);
        String message = getString(R.string.share_message_route, VojoApp.getUsername(), Integer.toString(stages.size()), VojoUtil.toKilometers(distance), wayName);
        VojoUIUtils.share(this, subject, message);
    }

    public void clickOnDownload(View v) {
        // Does nothing when there are no stages to download.
        if (stages==null || stages.size() == 0) return;
        DownloadRouteActivity.openActivity(this, wayId, wayName, stages);
    }

    /**
     * A null selectedStages leaves out the list extra, which makes the activity load the stages by
     * way id. Sharing is always enabled from here. The transition override follows startActivity
     * so the slide animation applies to this launch.
     */
    public static void openActivity(Activity c,  String wayId, String wayName, List<Stage> selectedStages, boolean viewMode, boolean canStartTracker) {
        Intent i = new Intent(c, RouteListActivity.class);
        i.putExtra(EXTRA_WAY_ID, wayId);
        i.putExtra(EXTRA_WAY_NAME, wayName);
        if (selectedStages != null) i.putExtra(EXTRA_STAGE_LIST,
            selectedStages.toArray(new Stage[selectedStages.size()]));
        i.putExtra(EXTRA_VIEW_MODE, viewMode);
        i.putExtra(EXTRA_CAN_START_TRACKER, canStartTracker);
        i.putExtra(EXTRA_SHARE, true);
        c.startActivity(i);
        c.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
    }

}
