/*
 * Runs the poi-within request for a bounding box and an optional category, then compares the
 * sorted id suffixes it returns with the places the server's newer content changed. The helper
 * subclasses the request anonymously, collects the delivered points into a list and polls until
 * the success callback sets a flag. The failure callback turns any failed request into an
 * assertion error.
 */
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
	public void asksForThePlacesChangedAfterTheContentInsideTheBoxOfTheGivenCategory() {
		Location melide = new Location("");
		melide.setLatitude(42.9137);
		melide.setLongitude(-8.0148);
		Location santiago = new Location("");
		santiago.setLatitude(42.8805);
		santiago.setLongitude(-8.5457);

		// the newer content on the server changed the octopus house alone
		assertEquals("[005]", within(new TBoundingBox(melide, 10000), null));
		assertEquals("[005]", within(new TBoundingBox(melide, 10000), "17"));
		assertEquals("[]", within(new TBoundingBox(melide, 10000), "15"));
		assertEquals("[]", within(new TBoundingBox(santiago, 10000), null));
		// the friends list asks before it has an area
		assertEquals("[]", within(null, "12"));
	}

	private static String within(TBoundingBox bb, String category) {
		List<PointOfInterest> found = new ArrayList<PointOfInterest>();
		// A one-element array lets the anonymous subclass flip the flag that the waitFor lambda
		// reads, since captured locals must be effectively final.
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
			// The ids here are 24 characters long, so substring(21) keeps the last three, for
			// example 000000000000000000000005 gives 005. Sorting makes the result independent of
			// the server's order.
			ids.add(p.id.substring(21));
		}
		Collections.sort(ids);
		return ids.toString();
	}
}
