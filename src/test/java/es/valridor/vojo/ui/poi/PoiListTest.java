/*
 * Opens the list of stage 1's points and checks its order, its map header and the item click, then
 * a friends list. Before the server's offer data arrives, the nearest point is in the first row;
 * once the data arrives, the point with an offer moves to the top. A friends list opened while the
 * user is visible must list a friend and no places.
 */
package es.valridor.vojo.ui.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.ui.VojoMapHeaderListView;
import es.valridor.vojo.ui.map.PoisMapLayer;
import es.valridor.vojoapp.R;

import org.junit.Test;
import org.mapsforge.map.layer.Layer;

public class PoiListTest extends AppTest {

	@Test
	public void listsPlacesNearestFirstOffersOnTopOnAMapAndFriendsNearby() {
		login();
		// The position for which the first row, before offers load, is the one asserted below.
		locate(42.9098, -7.9982);
		MainActivity a = open(MainActivity.class);
		PoiListActivity.openActivityWithPois(a, Stage.find("1"));
		Activity p = next(a);
		VojoMapHeaderListView list = (VojoMapHeaderListView) p.findViewById(R.id.list);
		assertEquals("Furelos bridge", rows(list, R.id.cell_title).get(0));
		boolean markers = false;
		for (Layer l : list.getMapView().getLayerManager().getLayers()) {
			// The |= keeps markers true once any layer is a PoisMapLayer.
			markers |= l instanceof PoisMapLayer;
		}
		assertTrue(markers);
		// the server knows an offer at the octopus house: its row is starred and goes first
		waitFor("the rows to refresh", () -> rows(list, R.id.cell_title).get(0).equals("Melide octopus house"));

		// Position 1 is expected to open the point ...005, which the refreshed list shows in its
		// first row, so position 0 is not a point row.
		list.performItemClick(null, 1, 0);
		Activity d = next(p);
		assertEquals("000000000000000000000005", d.getIntent().getStringExtra(PoiDetailActivity.EXTRA_POI_ID));

		// Made visible before the friends list is opened.
		VojoPrefs.setUserVisible(app(), true);
		PoiListActivity.openActivityForFriends(a);
		Activity f = next(a);
		waitFor("friends nearby", () -> rows((ListView) f.findViewById(R.id.list), R.id.cell_title).contains("Martín Souto"));
		assertFalse("no places among friends", rows((ListView) f.findViewById(R.id.list), R.id.cell_title).contains("Furelos bridge"));
	}
}
