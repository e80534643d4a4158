/*
 * Checks the drawer's WAYS screen without login: a visible WayListFragment tagged mways lists the
 * one bundled way, and a tap on it opens WayDescriptionActivity showing that way's name.
 */
package es.valridor.vojo.ui.way;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojoapp.R;

import org.junit.Test;

public class WayListTest extends AppTest {

	@Test
	public void drawerWaysListsTheBundledWayAndOpensItsDescription() {
		MainActivity a = open(MainActivity.class);
		drawer(a, Draweritem.WAYS);
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("mways");
		assertTrue(f instanceof WayListFragment && f.isVisible());
		assertEquals("1 ways", text(f.getView(), R.id.toolbar_title));
		ListView list = (ListView) f.getView().findViewById(R.id.dlist);
		assertEquals(1, list.getAdapter().getCount());
		// The row is rendered with a fresh view from getView instead of being read from the
		// laid-out list.
		assertEquals("Camino Francés", text(list.getAdapter().getView(0, null, list), R.id.way_title));

		// Position 0 is the only row.
		list.performItemClick(null, 0, 0);
		Activity d = next(a);
		assertTrue(d instanceof WayDescriptionActivity);
		assertEquals("Camino Francés", text(d.getWindow().getDecorView(), R.id.way_name));
	}
}
