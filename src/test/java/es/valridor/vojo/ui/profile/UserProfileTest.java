/*
 * Checks MARTIN's profile as another user sees it: name, country subtitle, visible action and
 * follow controls, and tiles that agree with the server's summary or with the seeded totals.
 */
package es.valridor.vojo.ui.profile;

import static org.junit.Assert.assertEquals;

import android.view.View;

import es.valridor.vojoapp.R;

import org.json.JSONObject;
import org.junit.Test;

public class UserProfileTest extends ProfileCase {

	@Test
	public void showsAnotherUsersNameSummaryAndActions() {
		login();
		// The summary is fetched before the profile opens, so its PHOTOS and FRIENDS counts are
		// the ones the screen should show.
		JSONObject sum = serverCall("GET", "/users/" + MARTIN + "/summary", null);
		ProfileFragment f = profileOf(MARTIN);
		View v = f.getView();
		// the seed gives Martín a trip and 29.1 km tracked: the km tile shows whole km
		waitFor("the name and summary", () -> text(v, R.id.profile_title).length() > 0 && tile(f, TRACKER).equals("29"));
		assertEquals("Martín Souto", text(v, R.id.profile_title));
		assertEquals("Spain", text(v, R.id.profile_subtitle));
		// On my own profile both of these controls are GONE.
		assertEquals(View.VISIBLE, v.findViewById(R.id.profile_actions).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.button_follow).getVisibility());
		assertEquals("1", tile(f, TRAVEL));
		assertEquals(sum.optString("images"), tile(f, PHOTOS));
		assertEquals(sum.optString("friends"), tile(f, FRIENDS));
	}
}
