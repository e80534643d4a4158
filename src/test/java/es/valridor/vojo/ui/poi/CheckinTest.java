/*
 * Walks one check-in from a point's detail screen. The share button opens the check-in screen,
 * submit() types the text and taps the submit button, and result() hands the outcome back to the
 * detail screen, which turns its share button green. The server's check-in list and a newly opened
 * profile screen must then both hold the text. submit() is package-visible so the footprint and
 * offer tests reuse it.
 */
package es.valridor.vojo.ui.poi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojoapp.R;

import org.json.JSONObject;
import org.junit.Test;

public class CheckinTest extends AppTest {

	@Test
	public void aCheckinAtAPoiIsStoredAndShownInMyProfile() {
		login();
		// Puts the user at the point's coordinates so that the distance check lets the check-in
		// through.
		locate(42.8872, -8.4965);
		MainActivity a = open(MainActivity.class);
		PoiDetailActivity.openActivity(a, "000000000000000000000015");
		Activity d = next(a);
		d.findViewById(R.id.share_poi_layout).performClick();
		Activity c = next(d);
		submit(c, "The towers at last!");
		// The check-in screen finishes only after the post completes, so its finishing is the
		// signal to go on.
		waitFor("the check-in", c::isFinishing);
		// Delivering the check-in screen's result to the detail screen is what turns its share
		// button green.
		result(d, c);
		assertEquals(R.drawable.bg_button_solid_green, shadowOf(d.findViewById(R.id.share_poi_layout).getBackground()).getCreatedFromResId());

		// Element 0 is taken as the latest check-in, which relies on the server listing check-ins
		// newest first.
		JSONObject last = serverCall("GET", "/users/" + VojoPrefs.getUserId(app()) + "/checkins", null).optJSONArray("checkins").optJSONObject(0);
		assertEquals("000000000000000000000015", last.optString("poiId"));
		assertEquals("The towers at last!", last.optString("text"));

		MainActivity p = open(MainActivity.class);
		// The new MainActivity shows the profile fragment under the tag mprofile.
		ListView list = (ListView) p.getSupportFragmentManager().findFragmentByTag("mprofile").getView().findViewById(R.id.list);
		waitFor("my check-ins", () -> rows(list, R.id.comment).contains("The towers at last!"));
		assertEquals("Monte do Gozo monument", rows(list, R.id.title).get(0));
	}

	/** Writes {@code text} on the check-in screen and taps its button. */
	static void submit(Activity c, String text) {
		((EditText) c.findViewById(R.id.send_message_text_edit_text)).setText(text);
		// The submit button has no id to look up, so it is found by type among the children of the
		// parent that holds publish_facebook.
		button((ViewGroup) c.findViewById(R.id.publish_facebook).getParent()).performClick();
	}

	private static View button(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			// CheckBox is a subclass of Button, so it is excluded explicitly; the first plain
			// Button in child order is returned.
			if (g.getChildAt(i) instanceof Button && !(g.getChildAt(i) instanceof CheckBox)) {
				return g.getChildAt(i);
			}
		}
		throw new AssertionError("no button");
	}
}
