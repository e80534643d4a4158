package es.valridor.vojo.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.valridor.lib.location.TBoundingBox;
import es.valridor.vojo.AppTest;

import org.junit.Test;
import org.mapsforge.core.model.BoundingBox;

public class BBPolylineTest extends AppTest {

	@Test
	public void decodesPointsStartAndBoundingBoxes() {
		BBPolyline p = new BBPolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		assertEquals("38.5,-120.2;40.7,-120.95;43.252,-126.453;", p.pretty());
		assertEquals(38.5, p.getInitLocation().getLatitude(), 0);
		assertEquals(-120.2, p.getInitLocation().getLongitude(), 0);
		TBoundingBox t = p.getTBoundingBox();
		assertEquals("43.252 -120.2 38.5 -126.453", t.maxlat + " " + t.maxlng + " " + t.minlat + " " + t.minlng);
		// the map box keeps 2 km of margin around the points
		BoundingBox b = p.getBoundingBox();
		assertEquals(38.5 - 0.018, b.minLatitude, 0.001);
		assertEquals(43.252 + 0.018, b.maxLatitude, 0.001);
		assertTrue(b.minLongitude < -126.453 - 0.02 && b.minLongitude > -126.453 - 0.03);
		assertTrue(b.maxLongitude > -120.2 + 0.02 && b.maxLongitude < -120.2 + 0.03);

		// a stored backslash comes escaped: "\\" is one character of the polyline
		assertEquals("-1.5E-4,0.0;", new BBPolyline("\\\\?").pretty());

		// no path: no points and no boxes, the start is 0,0
		BBPolyline none = new BBPolyline("");
		assertEquals(0, none.getPoints().size());
		assertNull(none.getBoundingBox());
		assertEquals(0, none.getInitLocation().getLatitude(), 0);
	}
}
