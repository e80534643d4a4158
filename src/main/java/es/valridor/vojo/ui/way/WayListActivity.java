/*
 * Shows the ways layout under its own title. A static helper starts it with view mode, an array of
 * ways and a user id as intent extras.
 */
package es.valridor.vojo.ui.way;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.model.Way;
import es.valridor.vojoapp.R;

public class WayListActivity extends VojoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ways);
    }

    @Override
    protected void setupActionBar(ActionBar ab) {
        ab.setTitle(R.string.title_activity_ways);
    }

    /**
     * The public entry always requests view mode.
     */
    public static void openActivity(Activity c, String userId, Way[] ways) {
        openActivity(c, userId, ways, true);
    }

    private static void openActivity(Activity c, String userId, Way[] ways, boolean viewMode) {
        Intent i = new Intent(c, WayListActivity.class);
        // The same "extra.vm" key that WayDescriptionActivity reads its view-mode flag from.
        i.putExtra("extra.vm", viewMode);
        i.putExtra("extra.customway", ways);
        i.putExtra("extra.userid", userId);
        c.startActivity(i);
        c.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
    }
}
