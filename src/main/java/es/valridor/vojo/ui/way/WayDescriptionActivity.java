/*
 * Shows one Way's details: stage count and distance, its description as formatted text, title,
 * rating and a cycling gallery of its images. The Way arrives as a parcelable extra, along with a
 * view-mode flag. View mode applies only when the app user is not registered, and it relabels the
 * stage button. The stage button opens the route list while a trip is active and the stage list
 * otherwise. The gallery is paused and resumed with the activity.
 */
package es.valridor.vojo.ui.way;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.valridor.lib.lang.TString;
import es.valridor.lib.util.ui.CyclingScrollView;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Media;
import es.valridor.vojo.model.Way;
import es.valridor.vojo.ui.MediaCyclingScrollViewBuilder;
import es.valridor.vojo.ui.way.stage.RouteListActivity;
import es.valridor.vojo.ui.way.stage.StageListActivity;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

public class WayDescriptionActivity extends VojoActivity {

    private static final String EXTRA_WAY = "extra.wayid";
    private static final String EXTRA_VIEW_MODE = "extra.vm";
    private CyclingScrollView cycleScroll;
    private Way way;
    private boolean viewMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.description_way);
        if (getIntent() != null && getIntent().getExtras() != null) {
            viewMode = getIntent().getExtras().getBoolean(EXTRA_VIEW_MODE);
            // View mode needs both the extra and an unregistered user; a registered user always
            // gets the normal mode.
            viewMode = viewMode && !VojoApp.isRegistered();
            way = getIntent().getParcelableExtra(EXTRA_WAY);
        }
        if (viewMode) {
            ((Button) findViewById(R.id.select_stages)).setText(R.string.action_view_stages);
        }
        setup();
    }

    @Override
    protected void setupActionBar(ActionBar ab) {
        ab.setTitle(R.string.title_activity_way_description);
    }

    @Override
    public void onResume() {
        super.onResume();
        cycleScroll.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        cycleScroll.onPause();
    }

    private void setup() {
        // Assigned even when no Way was passed, because onResume and onPause always call into it.
        cycleScroll = (CyclingScrollView) findViewById(R.id.cyclingScrollView);
        if (way != null) {
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
            toolbarTitle.setText(getString(R.string.stage_toolbar_stages_and_distance_params,
                    way.count, VojoUtil.toOneDecimal(way.distance / 1000.0)));
            TextView t = (TextView) findViewById(R.id.text);
            TextView name = (TextView) findViewById(R.id.way_name);
            TextView likes = (TextView) findViewById(R.id.way_likes);
            // The description is first converted from wiki markup to HTML, then parsed into styled
            // text.
            t.setText(Html.fromHtml(TString.wikiformat(way.description)));
            name.setText(way.title);
            likes.setText(way.getRatting());
            // The gallery is built from every image of the Way, in list order.
            cycleScroll.setViewBuilder(
                    new MediaCyclingScrollViewBuilder(this, way.getImages().toArray(new Media[0])));
        }
    }

    /**
     * Both branches choose the same target from the trip-active state; viewMode only changes what
     * is passed on to RouteListActivity.
     */
    public void clickOnSlectStages(View v) {
        if (viewMode) {
            if (VojoPrefs.isTripActive(this)) {
                RouteListActivity.openActivity(this, way._id, way.title, null, viewMode, true);
            } else {
                StageListActivity.openActivity(this, way);
            }
        } else if (VojoPrefs.isTripActive(this)) {
            RouteListActivity.openActivity(this, way._id, way.title, null, viewMode, true);
        } else {
            StageListActivity.openActivity(this, way);
        }
    }

    /**
     * Opens the screen in normal, non-view mode.
     */
    public static void openActivity(Activity c, Way w) {
        openActivity(c, w, false);
    }

    public static void openActivity(Activity c, Way w, boolean viewMode) {
        Intent i = new Intent(c, WayDescriptionActivity.class);
        i.putExtra(EXTRA_WAY, w);
        i.putExtra(EXTRA_VIEW_MODE, viewMode);
        c.startActivity(i);
        // Slides the new screen in while the current one stays still.
        c.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
    }
}
