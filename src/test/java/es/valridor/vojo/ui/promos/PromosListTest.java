/*
 * Checks the drawer's promotions screen. Choosing PROMOS twice leaves a single visible
 * PromosListFragment tagged mpromos. Once loaded, its list holds only the two offers, and tapping
 * an offer opens the detail screen of its place.
 */
package es.valridor.vojo.ui.promos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojo.ui.poi.PoiDetailActivity;
import es.valridor.vojoapp.R;

import java.util.List;

import org.junit.Test;

public class PromosListTest extends AppTest {

	@Test
	public void drawerPromosListsTheOffersOnceAndOpensTheirPlace() {
		login();
		MainActivity a = open(MainActivity.class);
		drawer(a, Draweritem.PROMOS);
		// PROMOS is chosen a second time, and the count below proves the repeat adds no second
		// fragment; a null entry from getFragments fails instanceof and adds nothing.
		drawer(a, Draweritem.PROMOS);
		int screens = 0;
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			screens += f instanceof PromosListFragment ? 1 : 0;
		}
		assertEquals(1, screens);

		Fragment f = a.getSupportFragmentManager().findFragmentByTag("mpromos");
		assertTrue(f.isVisible());
		ListView list = (ListView) f.getView().findViewById(R.id.promos_list);
		waitFor("the offers", () -> rows(list, R.id.offer_title).contains("Last cheese of the day"));
		List<String> offers = rows(list, R.id.offer_title);
		assertTrue(offers.contains("Octopus for two"));
		// the pilgrim breakfast is a promotion, not an offer
		assertEquals(2, offers.size());

		// The adapter position is one more than the offer's index among the row titles.
		list.performItemClick(null, 1 + offers.indexOf("Octopus for two"), 0);
		Activity d = next(a);
		assertEquals("000000000000000000000005", d.getIntent().getStringExtra(PoiDetailActivity.EXTRA_POI_ID));
	}
}
