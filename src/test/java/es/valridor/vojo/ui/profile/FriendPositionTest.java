/*
 * The position button on a profile opens a DialogMap centred on a visible friend at zoom 15, with
 * that friend's marker, and shows a toast when a user's position is hidden. The marker check calls
 * ObjectMapLayer.draw on an off-screen 256-pixel tile that has the friend's point at its centre,
 * then reads one pixel from that tile.
 */
package es.valridor.vojo.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.mapsforge.VojoMapView;
import es.valridor.vojo.ui.map.ObjectMapLayer;
import es.valridor.vojo.ui.messages.DialogMap;
import es.valridor.vojoapp.R;

import org.junit.Test;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendPositionTest extends ProfileCase {

	@Test
	public void showsAVisibleFriendOnAMapAndTellsWhenAPositionIsUnknown() {
		login();
		VojoPrefs.setUserVisible(app(), true);
		// the seed places Martín, visible, at 42.927,-8.1635
		profileOf(MARTIN).getView().findViewById(R.id.button_toolbar_showposition).performClick();
		// The dialog appears asynchronously; map() returns null until it is showing.
		waitFor("the map", () -> map() != null);
		VojoMapView view = (VojoMapView) map().findViewById(R.id.dmap);
		LatLong center = view.getModel().mapViewPosition.getCenter();
		assertEquals(42.927, center.latitude, 1e-6);
		assertEquals(-8.1635, center.longitude, 1e-6);
		assertEquals(15, view.getModel().mapViewPosition.getZoomLevel());
		// his marker draws at his position, as the map's layer thread draws it
		ObjectMapLayer marker = null;
		for (Layer l : view.getLayerManager().getLayers()) {
			// If there are several ObjectMapLayer layers, the last one in layer order is used.
			if (l instanceof ObjectMapLayer) marker = (ObjectMapLayer) l;
		}
		Bitmap tile = AndroidGraphicFactory.INSTANCE.createBitmap(256, 256);
		Canvas canvas = AndroidGraphicFactory.INSTANCE.createCanvas();
		canvas.setBitmap(tile);
		// getMapSize gives the world size in pixels for zoom 15 with 256-pixel tiles, and getPixel
		// turns the centre into world pixel coordinates.
		Point him = MercatorProjection.getPixel(center, MercatorProjection.getMapSize((byte) 15, 256));
		// Moving the tile origin 128 pixels up and left of the friend's pixel puts the friend at
		// tile pixel (128, 128).
		marker.draw(null, (byte) 15, canvas, new Point(him.x - 128, him.y - 128), 256);
		// Checks the pixel 8 pixels above the friend's point for a non-zero value.
		assertTrue(AndroidGraphicFactory.getBitmap(tile).getPixel(128, 120) != 0);

		// Carmen's position is stored hidden: the geo service answers 404
		profileOf(CARMEN).getView().findViewById(R.id.button_toolbar_showposition).performClick();
		waitFor("the toast", () -> ShadowToast.showedToast("This user's position is not known."));
	}

	private static Dialog map() {
		// Only a DialogMap that is showing counts; null makes waitFor keep polling.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof DialogMap && d.isShowing()) return d;
		}
		return null;
	}
}
