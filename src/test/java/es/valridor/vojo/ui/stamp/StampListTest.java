/*
 * Checks that a BADGE ProfileHorizontalItem, built by hand and run against MainActivity with no
 * login, opens a StampListActivity whose grid shows nine stamps in a fixed order.
 */
package es.valridor.vojo.ui.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.model.Stamp;
import es.valridor.vojo.ui.profile.ProfileHorizontalItem;
import es.valridor.vojoapp.R;

import org.junit.Test;

public class StampListTest extends AppTest {

	/** No screen adds a BADGE tile; such a tile is the only way the code opens the stamps. */
	@Test
	public void aBadgeTileOpensTheStamps() {
		MainActivity a = open(MainActivity.class);
		// Empties the queue of activities MainActivity started on its own, so next(a) returns the
		// stamps screen.
		while (shadowOf(a).getNextStartedActivity() != null) {
			// the start's own screens
		}
		new ProfileHorizontalItem(ProfileHorizontalItem.ProfileType.BADGE, R.drawable.stamp_1, "", R.color.profile_friends).execute(a, null);
		Activity s = next(a);
		assertTrue(s instanceof StampListActivity);
		GridView grid = (GridView) s.findViewById(R.id.list);
		// Nine items; the second cell's title and the ninth item's name then fix the order at two
		// points.
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("Manolo's Bar", text(grid.getChildAt(1), R.id.cell_title));
		assertEquals("La macarena", ((Stamp) grid.getAdapter().getItem(8)).name);
	}
}
