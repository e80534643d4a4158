/*
 * Checks the trip list opened from my profile's TRAVEL tile. Two trips of way 1 are posted to the
 * server, and one of them uses the id that nextTrip returns. That trip is finished and becomes
 * Walk again, and the other opens its two stages in a RouteListActivity. Deleting asks first:
 * cancel keeps the trip, and confirm removes it from the server and the list.
 */
package es.valridor.vojo.ui.way;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Way;
import es.valridor.vojo.ui.profile.ProfileCase;
import es.valridor.vojo.ui.profile.ProfileFragment;
import es.valridor.vojo.ui.way.stage.RouteListActivity;
import es.valridor.vojoapp.R;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TripListTest extends ProfileCase {

	/**
	 * The trip list's ListView, set once the TRAVEL screen is open; position and row both read it,
	 * so they cannot be used before that.
	 */
	private ListView list;

	@Test
	public void myTripsFinishRedoAndDelete() {
		login();
		// current comes from nextTrip and is later checked against the stored trip id; the other
		// id is a random UUID.
		String current = VojoPrefs.nextTrip(app(), "1"), other = UUID.randomUUID().toString();
		for (String trip : new String[] { current, other }) {
			serverCall("POST", "/users/" + VojoPrefs.getUserId(app()) + "/trip", "{\"trip\":\"" + trip + "\",\"way\":\"1\",\"name\":\"Camino Francés\",\"distance\":48000,"
					+ "\"stages\":[{\"id\":\"1\",\"name\":\"Palas de Rei - Arzúa\"},{\"id\":\"2\",\"name\":\"Arzúa - O Pedrouzo\"}]}");
		}
		ProfileFragment f = myProfile();
		Activity a = openTile(f, TRAVEL);
		list = (ListView) a.findViewById(R.id.dlist);

		// the trip under way can be finished: that forgets it
		assertEquals("Finish", text(row(current), R.id.action));
		row(current).findViewById(R.id.action).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.feedback_button).performClick();
		assertEquals("", VojoPrefs.getTripId(app()));
		// The row's label is read again only after step().
		step();
		assertEquals("Walk again", text(row(current), R.id.action));

		// another can be walked again: its stages open in a new route
		row(other).findViewById(R.id.action).performClick();
		waitFor("the route", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent route = shadowOf(a).getNextStartedActivity();
		assertEquals(RouteListActivity.class.getName(), route.getComponent().getClassName());
		// The default passed is true, so false proves the extra was set to false.
		assertFalse(route.getBooleanExtra("extra.vm", true));
		assertEquals(2, route.getParcelableArrayExtra("extra.stagelist").length);

		// delete asks first; cancel keeps it, confirm deletes it on the server and in the list
		row(other).findViewById(R.id.action_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.feedback_button_cancel).performClick();
		settle();
		// trips() returns the whole server reply as text, so contains is a substring search for
		// the id.
		assertTrue(trips().contains(other));
		row(other).findViewById(R.id.action_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.feedback_button).performClick();
		waitFor("the delete", () -> !trips().contains(other));
		settle();
		// -1 is what position returns for a trip no longer in the adapter.
		assertEquals(-1, position(other));
		assertTrue(position(current) >= 0);
	}

	private static String trips() {
		return serverCall("GET", "/users/" + VojoPrefs.getUserId(app()) + "/trips", null).toString();
	}

	private int position(String tripId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (tripId.equals(((Way) list.getAdapter().getItem(i)).tripId)) return i;
		}
		return -1;
	}

	/** The row of a trip, scrolled into view. */
	private View row(String tripId) {
		int i = position(tripId);
		list.setSelection(i);
		step();
		// getChildAt counts only the views laid out on screen, so the adapter position is shifted
		// by the first visible one; for example, position 5 with 3 first visible is child 2.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}
}
