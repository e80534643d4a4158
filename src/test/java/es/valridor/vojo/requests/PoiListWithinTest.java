package es.valridor.vojo.requests;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import es.valridor.lib.location.TBoundingBox;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.AppTest;
import es.valridor.vojo.model.PointOfInterest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PoiListWithinTest extends AppTest {

	@Test
	public void asksForThePoisInTheBoxAroundACentreOfTheGivenCategory() {
		Location melide = new Location("");
		melide.setLatitude(42.9137);
		melide.setLongitude(-8.0148);
		TBoundingBox tenKm = new TBoundingBox(melide, 10000);
		TBoundingBox oneKm = new TBoundingBox(melide, 1000);

		assertEquals("[004, 005, 006, 007]", within(tenKm, null));
		assertEquals("[005]", within(tenKm, "17"));
		assertEquals("[004, 005, 006]", within(oneKm, null));
		// the local search the screens fall back to finds the same
		assertEquals(within(oneKm, null), ids(PointOfInterest.listAllPoisInBoundingBox(oneKm, null, 0)));
		assertEquals(within(tenKm, "17"), ids(PointOfInterest.listAllPoisInBoundingBox(tenKm, "17", 0)));
	}

	private static String within(TBoundingBox bb, String category) {
		List<PointOfInterest> found = new ArrayList<PointOfInterest>();
		boolean[] done = { false };
		new PoiListWithin(app(), bb, category) {
			@Override
			protected void onPoiRequest(List<PointOfInterest> pois) {
				found.addAll(pois);
				done[0] = true;
			}

			@Override
			protected void onFailedPoiRequest(RequestResult result) {
				throw new AssertionError("/poi/within failed");
			}
		}.execute(false);
		waitFor("/poi/within", () -> done[0]);
		return ids(found);
	}

	/** The last three digits of each id, sorted. */
	private static String ids(List<PointOfInterest> pois) {
		List<String> ids = new ArrayList<String>();
		for (PointOfInterest p : pois) {
			ids.add(p.id.substring(21));
		}
		Collections.sort(ids);
		return ids.toString();
	}
}
