/*
 * Checks that tapping the status line in the drawer header toggles whether the user's position is
 * shown to friends. Turning it on stores the flag, changes the label and publishes the last
 * location to the server. Turning it off clears the flag and changes the label back, and the
 * server then answers 404 for that user.
 */
package es.valridor.vojo.ui.drawer;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.widget.ListView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import org.json.JSONArray;
import org.junit.Test;

public class VisibilityTest extends AppTest {

	@Test
	public void theDrawerHeaderShowsAndHidesMyPositionToFriends() throws Exception {
		login();
		Location here = new Location("network");
		here.setLatitude(42.9);
		here.setLongitude(-8.1);
		// A known location is set before the screen opens, so the published coordinates can be
		// compared.
		VojoApp.lastLocation.set(here);
		String me = VojoPrefs.getUserId(app());
		MainActivity main = open(MainActivity.class);
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();

		list.getChildAt(0).findViewById(R.id.drawer_profile_status).performClick();
		waitFor("visible", () -> VojoPrefs.isUserVisible(app()));
		// step() lets the header refresh before its label is read.
		step();
		assertEquals(main.getString(R.string.drawer_user_visible_status), text(list.getChildAt(0), R.id.drawer_profile_status));
		// The server returns coordinates as longitude first and latitude second, so index 0 is
		// -8.1 and index 1 is 42.9.
		JSONArray lngLat = serverCall("GET", "/geolocal/last/" + me, null).getJSONObject("position").getJSONObject("location").getJSONArray("coordinates");
		assertEquals(-8.1, lngLat.getDouble(0), 1e-6);
		assertEquals(42.9, lngLat.getDouble(1), 1e-6);

		list.getChildAt(0).findViewById(R.id.drawer_profile_status).performClick();
		waitFor("hidden", () -> !VojoPrefs.isUserVisible(app()));
		step();
		assertEquals(main.getString(R.string.drawer_user_hidden_status), text(list.getChildAt(0), R.id.drawer_profile_status));
		assertEquals(404, serverCall("GET", "/geolocal/last/" + me, null).getInt("error"));
	}
}
