/*
 * Checks that my own profile shows my name, hides the follow and action controls, and fills its
 * four tiles from the server's summary, which is fetched after a follow so FRIENDS has a known
 * count.
 */
package es.valridor.vojo.ui.profile;

import static org.junit.Assert.assertEquals;

import android.view.View;

import es.valridor.vojo.VojoPrefs;
import es.valridor.vojoapp.R;

import org.json.JSONObject;
import org.junit.Test;

public class MyProfileTest extends ProfileCase {

	@Test
	public void showsMyNameAndTheServersSummary() {
		login();
		String me = VojoPrefs.getUserId(app());
		serverCall("POST", "/users/" + me + "/follow/" + MARTIN, "{}");
		JSONObject sum = serverCall("GET", "/users/" + me + "/summary", null);

		ProfileFragment f = myProfile();
		// The tiles fill in asynchronously, so the test waits on the FRIENDS tile before reading
		// the others.
		waitFor("the summary", () -> tile(f, FRIENDS).equals(sum.optString("friends")));
		assertEquals("Lucía Ferreiro", text(f.getView(), R.id.profile_title));
		assertEquals(View.GONE, f.getView().findViewById(R.id.profile_actions).getVisibility());
		assertEquals(View.GONE, f.getView().findViewById(R.id.button_follow).getVisibility());
		assertEquals(sum.optString("trips"), tile(f, TRAVEL));
		// The summary gives metres and the tile shows whole kilometres by long division, so for
		// example 29100 becomes 29.
		assertEquals(String.valueOf(sum.optLong("distance") / 1000), tile(f, TRACKER));
		assertEquals(sum.optString("images"), tile(f, PHOTOS));
	}
}
