/*
 * Checks that the map file the server offers for way 1, copied to the place VojoUtil gives for
 * that way, renders both the path and a black place name. A single tile is rendered at zooms 10,
 * 14 and 16. The test reaches the tile layer's private job factory and database renderer by
 * reflection, so each tile is drawn synchronously outside the view. The pixels are then counted by
 * colour.
 */
package es.valridor.vojo.mapsforge;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUtil;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapTest extends AppTest {

	@Test
	public void theDownloadedMapDrawsItsWayAndPlaceNamesAtTheTripZooms() throws Exception {
		// way 1's map, downloaded, for a trip on way 1: the map view renders it with vojorender.xml
		VojoPrefs.nextTrip(app(), "1");
		// The server's JSON names the map's URL under "file"; the download replaces any map
		// already stored for the way.
		try (InputStream in = new URL(serverCall("GET", "/static/map/w1.json", null).getString("file")).openStream()) {
			Files.copy(in, VojoUtil.getMapFileForWay(app(), "1").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		VojoMapView view = new VojoMapView(app(), false);
		TileRendererLayer layer = (TileRendererLayer) view.getLayerManager().getLayers().get(0);
		// createJob and databaseRenderer are private in TileRendererLayer, so setAccessible is
		// needed before they are used below.
		Method createJob = TileRendererLayer.class.getDeclaredMethod("createJob", Tile.class);
		createJob.setAccessible(true);
		Field renderer = TileRendererLayer.class.getDeclaredField("databaseRenderer");
		renderer.setAccessible(true);
		for (byte zoom : new byte[] {10, 14, 16}) {
			// the tile of stage 1's first node, the town Palas de Rei
			Tile tile = new Tile(MercatorProjection.longitudeToTileX(-7.8688, zoom), MercatorProjection.latitudeToTileY(42.8733, zoom), zoom, view.getModel().displayModel.getTileSize());
			// executeJob renders the tile at once, and getBitmap unwraps the mapsforge bitmap into
			// an Android one so that its pixels can be read.
			Bitmap b = AndroidGraphicFactory.getBitmap(((DatabaseRenderer) renderer.get(layer)).executeJob((RendererJob) createJob.invoke(layer, tile)));
			int way = 0, name = 0;
			for (int x = 0; x < b.getWidth(); x++) {
				for (int y = 0; y < b.getHeight(); y++) {
					// The pixel is packed ARGB, so the shifts by 16, 8 and 0 take out red, green
					// and blue.
					int p = b.getPixel(x, y), r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, bl = p & 0xff;
					// A pixel counts as way when red exceeds blue by at least 0x18 (24). The
					// background's red 0xf4 minus blue 0xec is only 8, so it is never counted.
					way += r - bl >= 0x18 ? 1 : 0; // the path's brown, not the background #f4f2ec
					name += r < 0x40 && g < 0x40 && bl < 0x40 ? 1 : 0; // the black caption
				}
			}
			assertTrue("zoom " + zoom + ": " + way + " pixels of the way", way > 0);
			assertTrue("zoom " + zoom + ": " + name + " pixels of the place name", name > 0);
		}
		// onDestroy releases the view's layers once all three zooms have passed.
		view.onDestroy();
	}
}
