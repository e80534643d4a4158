/*
 * Checks that choosing the bar category on the explore screen opens a place list titled with the
 * bar string, holding only the one nearby place the server has in that category.
 */
package es.valridor.vojo.ui.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.model.PoiCategory;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojo.ui.poi.PoiListActivity;
import es.valridor.vojoapp.R;

import org.junit.Test;

public class ExploreTest extends AppTest {

	@Test
	public void pickingACategoryListsItsPlacesAroundTheUser() {
		// The user is placed beside the place the list should show.
		locate(42.9145, -8.0135);
		MainActivity a = open(MainActivity.class);
		drawer(a, Draweritem.EXPLORE);
		ListView list = (ListView) a.getSupportFragmentManager().findFragmentByTag("mexplore").getView();
		// The BAR position is looked up in the adapter, so the test does not depend on category
		// order; it serves as both position and id for the click.
		int bars = ((CategoryItemsAdapter) list.getAdapter()).getPosition(PoiCategory.BAR);
		// A null view is passed, so the click handling must work from the position alone.
		list.performItemClick(null, bars, bars);
		waitFor("the list to open", () -> shadowOf(a).peekNextStartedActivity() != null);

		Activity p = next(a);
		assertTrue(p instanceof PoiListActivity);
		assertEquals(app().getString(R.string.poi_menu_bar), ((PoiListActivity) p).getSupportActionBar().getTitle().toString());
		assertEquals("[Melide octopus house]", rows((ListView) p.findViewById(R.id.list), R.id.cell_title).toString());
	}
}
