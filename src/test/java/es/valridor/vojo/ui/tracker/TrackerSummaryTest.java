package es.valridor.vojo.ui.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import es.valridor.vojo.ui.profile.ProfileCase;
import es.valridor.vojoapp.R;

import org.junit.Test;

public class TrackerSummaryTest extends ProfileCase {

	@Test
	public void showsAUsersTrackingTotals() {
		login();
		// the seed gives Martín one stage tracked: 29.1 km in 7 h, top speed 6.2 km/h,
		// 310 m up, 480 m down, highest rise 12 m, lowest descent -10 m
		Activity a = openTile(profileOf(MARTIN), TRACKER);
		assertTrue(a instanceof TrackerSummaryActivity);
		View v = a.getWindow().getDecorView();
		assertEquals("29.1", text(v, R.id.traker_distance));
		assertEquals("07:00:00", text(v, R.id.tracker_time));
		assertEquals("6.2", text(v, R.id.tracker_speed_max));
		assertEquals("4.2 km/h", text(v, R.id.tracker_speed_average));
		assertEquals("310", text(v, R.id.tracker_stage_rise));
		assertEquals("-480", text(v, R.id.tracker_stage_descend));
		assertEquals("12 m", text(v, R.id.tracker_stage_rise_max));
		assertEquals("-10 m", text(v, R.id.tracker_stage_descend_min));
	}
}
