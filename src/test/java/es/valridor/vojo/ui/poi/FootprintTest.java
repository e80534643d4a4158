/*
 * A check-in started from the tracker screen is stored at the user's own position under a fixed
 * point id. After submit(), the server must hold that id, the text and the device's coordinates.
 * The profile list, reached through the drawer in the same activity, must then show the entry
 * titled Footprint.
 */
package es.valridor.vojo.ui.poi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojoapp.R;

import org.json.JSONObject;
import org.junit.Test;

public class FootprintTest extends AppTest {

	@Test
	public void aFootprintFromTheTrackerIsACheckinWhereverTheUserIs() {
		login();
		// A position that the test later expects back as the stored lat and lng.
		locate(42.95, -8.25);
		MainActivity a = open(MainActivity.class);
		drawer(a, Draweritem.TRACKER);
		// The tracker's layout click opens the check-in screen with the footprint title.
		a.getSupportFragmentManager().findFragmentByTag("mtracker").getView().findViewById(R.id.vojowing_layout).performClick();
		Activity c = next(a);
		assertEquals("Lucía Ferreiro's footprint", text(c.getWindow().getDecorView(), R.id.title));
		CheckinTest.submit(c, "Resting under the oaks.");
		waitFor("the check-in", c::isFinishing);

		JSONObject last = serverCall("GET", "/users/" + VojoPrefs.getUserId(app()) + "/checkins", null).optJSONArray("checkins").optJSONObject(0);
		// The footprint is stored under this fixed point id, not under a point near the user.
		assertEquals("000000000000000000000003", last.optString("poiId"));
		assertEquals("Resting under the oaks.", last.optString("text"));
		// The stored coordinates must equal the device position, within a tolerance for doubles.
		assertEquals(42.95, last.optDouble("lat"), 1e-6);
		assertEquals(-8.25, last.optDouble("lng"), 1e-6);

		// my profile shows it at once, as a footprint
		drawer(a, Draweritem.PROFILE);
		ListView list = (ListView) a.getSupportFragmentManager().findFragmentByTag("mprofile").getView().findViewById(R.id.list);
		waitFor("my check-ins", () -> rows(list, R.id.comment).contains("Resting under the oaks."));
		assertEquals("Footprint", rows(list, R.id.title).get(0));
	}
}
