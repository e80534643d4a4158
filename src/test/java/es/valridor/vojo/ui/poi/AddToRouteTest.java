/*
 * Checks that the add button on a point's detail screen toggles that point among the stopping
 * places of stage 1. The first click adds it and shows the added toast and the selected icon; the
 * second click removes it and restores both. stops() reads the stage model directly, so each
 * change is checked right after its click.
 */
package es.valridor.vojo.ui.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Stage;
import es.valridor.vojoapp.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AddToRouteTest extends AppTest {

	@Test
	public void theAddButtonBookmarksThePoiAmongItsStageStopsAndRemovesIt() {
		MainActivity a = open(MainActivity.class);
		PoiDetailActivity.openActivity(a, "000000000000000000000001");
		Activity d = next(a);
		ImageView add = (ImageView) d.findViewById(R.id.addPoi);
		// The point must not be a stop yet; otherwise the first click would remove it and the
		// toasts would come in the opposite order.
		assertFalse(stops().contains("First step"));

		add.performClick();
		assertEquals("First step added to your route", ShadowToast.getTextOfLatestToast());
		// getCreatedFromResId tells which drawable resource the icon was last set from.
		assertEquals(R.drawable.ic_menu_newpoi_selected, shadowOf(add.getDrawable()).getCreatedFromResId());
		assertTrue(stops().contains("First step"));

		add.performClick();
		assertEquals("First step removed from your route", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_menu_newpoi, shadowOf(add.getDrawable()).getCreatedFromResId());
		assertFalse(stops().contains("First step"));
	}

	/** The stopping places of stage 1, as its detail screen lists them. */
	private static List<String> stops() {
		List<String> names = new ArrayList<String>();
		// Reads the local Stage model rather than the server, so the effect of a click is visible
		// at once.
		for (PointOfInterest p : Stage.find("1").getStoppingPlaces()) {
			names.add(p.name);
		}
		return names;
	}
}
