/*
 * Shows statistics for a finished track section on two swipeable pages. openActivity copies the
 * section's fields into intent extras, and onCreate reads them back into fields, using 0 for any
 * missing extra. setup then passes those values to a TrackerSummaryViewBuilder and attaches it to
 * the layout's CyclingScrollView. setContentView has to run before setup, because setup looks up
 * views in that layout.
 */
package es.valridor.vojo.ui.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import es.valridor.lib.util.ui.CyclingScrollView;
import es.valridor.lib.util.ui.PageControl;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.model.TrackSection;
import es.valridor.vojoapp.R;

/** Shows the tracking summary */
public class TrackerSummaryActivity extends VojoActivity {

    /** Intent's extra data constants */
    private static final String EXTRA_DISTANCE = "extra.dist";
    private static final String EXTRA_TIME = "extra.time";
    private static final String EXTRA_RISE = "extra.rise";
    private static final String EXTRA_DESCEND = "extra.descend";
    private static final String EXTRA_SPEED  = "extra.speed";
    private static final String EXTRA_MAXRISE  = "extra.maxrise";
    private static final String EXTRA_MINDESCEND  = "extra.mindescend";
    private static final String EXTRA_MAXSPEED  = "extra.maxspeed";
    
    /** Distance */
    private long distance;
    /** Time spent */
    private long time;
    /** Altitude gained */
    private double rise;
    /** Altitude descended */
    private double descend;
    /** Average speed */
    private double speed;
    /** Max altitude */
    private double maxrise;
    /** Min altitude */
    private double mindescend;
    /** Max speed */
    private double maxspeed;
    
    private CyclingScrollView cycleScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_tracker_summary);
        Intent i = getIntent();
        // getLongExtra returns the default 0 unless the extra was stored as a long, so ts.distance
        // and ts.time must be long values for these to come through.
        this.distance = i.getLongExtra(EXTRA_DISTANCE, 0);
        this.time = i.getLongExtra(EXTRA_TIME, 0);
        // The float default 0f widens to 0.0 for these double extras. Each one comes through only
        // if it was stored as a double.
        this.rise = i.getDoubleExtra(EXTRA_RISE, 0f);
        this.descend = i.getDoubleExtra(EXTRA_DESCEND, 0f);
        this.maxrise = i.getDoubleExtra(EXTRA_MAXRISE, 0f);
        this.mindescend = i.getDoubleExtra(EXTRA_MINDESCEND, 0f);
        this.speed = i.getDoubleExtra(EXTRA_SPEED, 0);
        this.maxspeed = i.getDoubleExtra(EXTRA_MAXSPEED, 0);

        setup();
    }

    @Override
    protected void setupActionBar(ActionBar ab) {
        ab.setTitle(R.string.title_activity_statistics);
    }

    private void setup() {
        PageControl pagecontrol = ((PageControl) findViewById(R.id.page_control));
        TrackerSummaryViewBuilder viewBuilder = new TrackerSummaryViewBuilder(this, pagecontrol);
        // The values are handed over before the builder is attached, because each summary page
        // fills its text fields when it is first built.
        viewBuilder.init(distance, time, rise, descend, maxrise, mindescend, speed, maxspeed);
        cycleScroll = (CyclingScrollView) findViewById(R.id.cyclingScrollView);
        cycleScroll.setViewBuilder(viewBuilder);
    }

    /** Activity start */
    public static void openActivity(Activity c
            , TrackSection ts                    
            ) {
        Intent i = new Intent(c, TrackerSummaryActivity.class);
        i.putExtra(EXTRA_DISTANCE, ts.distance);
        i.putExtra(EXTRA_TIME, ts.time);
        i.putExtra(EXTRA_RISE, ts.rise);
        i.putExtra(EXTRA_DESCEND, ts.descend);
        i.putExtra(EXTRA_SPEED, ts.speed);
        i.putExtra(EXTRA_MAXRISE, ts.maxrise);
        i.putExtra(EXTRA_MINDESCEND, ts.mindescend);
        i.putExtra(EXTRA_MAXSPEED, ts.maxspeed);
        // The transition override comes right after startActivity so that it applies to this
        // launch.
        c.startActivity(i);
        c.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
    }
}
