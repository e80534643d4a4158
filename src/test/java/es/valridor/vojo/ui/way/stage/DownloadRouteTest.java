/*
 * Tests the route map download. Helpers open a RouteListActivity for stages 1 and 2 and tap its
 * download header. One variant first points the vojo.server property at a local HttpServer that
 * serves a chosen map descriptor. The tests cover a good download, which stores the map, marks it
 * downloaded and starts a two-stage trip that syncs to the server. They also cover a wrong md5, an
 * unreachable file, and cancelling while a stored map is reused.
 */
package es.valridor.vojo.ui.way.stage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VServer;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.TripStage;
import es.valridor.vojoapp.R;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DownloadRouteTest extends AppTest {

	private static final String WAY = "Palas de Rei - Santiago de Compostela";

	/** The route of stages 1 and 2, as the stage choice opens it, and its download screen. */
	private static Activity download(MainActivity a) {
		RouteListActivity.openActivity(a, "1", WAY, Arrays.asList(Stage.find("1"), Stage.find("2")), false, true);
		Activity route = next(a);
		// The route screen's list; its last header view is the download header, whose first child
		// is clicked to open the download screen.
		ListView list = (ListView) route.findViewById(R.id.list);
		// the download header, under the map
		((ViewGroup) list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list)).getChildAt(0).performClick();
		return next(route);
	}

	/** The download screen, with the map descriptor served by another server. */
	private static Activity download(MainActivity a, JSONObject descriptor) throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer maps = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] b = descriptor.toString().getBytes(StandardCharsets.UTF_8);
		// Only the descriptor path is served: it answers 200 with the fixed JSON body, whose
		// length is sent first.
		maps.createContext("/service/static/map/w1.json", x -> {
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		maps.start();
		VServer.getUrlRoot(); // the app server stays
		String root = System.getProperty("vojo.server");
		// The property points at the map server only while download runs; finally restores it and
		// stops the server even if download throws.
		try {
			System.setProperty("vojo.server", "http://127.0.0.1:" + maps.getAddress().getPort() + "/service");
			return download(a);
		} finally {
			System.setProperty("vojo.server", root);
			maps.stop(0);
		}
	}

	@Test
	public void downloadsTheMapAndStartsATripWithTheChosenStages() throws Exception {
		login();
		MainActivity a = open(MainActivity.class);
		Activity d = download(a);
		assertEquals(d.getString(R.string.new_map_download_ok), text(feedback(), R.id.feedback_title));
		File map = VojoUtil.getMapFileForWay(app(), "1");
		// The expected bytes come from the file that the app server's own descriptor names, and
		// they are compared whole with the stored map.
		try (InputStream in = new URL(serverCall("GET", "/static/map/w1.json", null).getString("file")).openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(map.toPath()));
		}
		assertTrue(VojoPrefs.isMapDownloaded(app(), "1", 2));

		feedback().findViewById(R.id.feedback_button).performClick();
		assertTrue(d.isFinishing());
		Intent main = shadowOf(d).getNextStartedActivity();
		// getIntExtra returns the default 0 when the extra is missing.
		assertEquals(MainActivity.FRAGMENT_CLASS_ROUTE, main.getIntExtra(MainActivity.EXTRA_FRAGMENT_CLASS, 0));
		String tripId = VojoPrefs.getTripId(app());
		assertEquals(2, TripStage.listByTripId(tripId).size());
		// Waits until listTripIdWithSync(2) returns non-null before asking the server for trips.
		waitFor("the trip on the server", () -> TripStage.listTripIdWithSync(2) != null);
		JSONArray trips = serverCall("GET", "/users/" + VojoPrefs.getUserId(app()) + "/trips", null).getJSONArray("trips");
		// The newest trip is taken to be the last one in the server's list.
		JSONObject trip = trips.getJSONObject(trips.length() - 1);
		assertEquals(tripId, trip.getString("_id"));
		assertEquals(2, trip.getInt("stages"));
	}

	@Test
	public void aMapNotMatchingItsMd5IsOfferedForRetry() throws Exception {
		login();
		MainActivity a = open(MainActivity.class);
		// a map server whose descriptor gives another md5 for the same file
		String file = serverCall("GET", "/static/map/w1.json", null).getString("file");
		// The file URL is the real one, so only the md5 check can reject it.
		Activity d = download(a, new JSONObject().put("file", file).put("md5", "0123456789abcdef0123456789abcdef"));
		assertEquals(d.getString(R.string.new_map_download_bad_md5), text(feedback(), R.id.feedback_title));
		assertFalse(VojoUtil.getMapFileForWay(app(), "1").exists());
		assertFalse(VojoPrefs.isMapDownloaded(app(), "1", 2));
		assertEquals("", VojoPrefs.getTripId(app()));

		feedback().findViewById(R.id.feedback_button).performClick(); // retry, from the app server
		// The property was restored when the helper returned, so the retry reads the app server's
		// descriptor and the md5 now matches.
		assertEquals(d.getString(R.string.new_map_download_ok), text(feedback(), R.id.feedback_title));
		assertTrue(VojoPrefs.isMapDownloaded(app(), "1", 2));
	}

	@Test
	public void aMapThatCannotBeFetchedIsReportedAsFailed() throws Exception {
		login();
		MainActivity a = open(MainActivity.class);
		int closed;
		// Binding to port 0 and closing the socket at once gives a port that was free and that
		// this test no longer listens on.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		String md5 = serverCall("GET", "/static/map/w1.json", null).getString("md5");
		// The md5 is the correct one, so the failure can only come from fetching the file.
		Activity d = download(a, new JSONObject().put("file", "http://127.0.0.1:" + closed + "/w1.map").put("md5", md5));
		assertEquals(d.getString(R.string.new_map_download_failed), text(feedback(), R.id.feedback_title));
	}

	@Test
	public void cancelWhileAStoredMapIsReusedStartsNoTrip() throws Exception {
		login();
		MainActivity a = open(MainActivity.class);
		File map = VojoUtil.getMapFileForWay(app(), "1");
		map.getParentFile().mkdirs();
		// A one-byte map file plus the downloaded mark for 2 stages set up the path that reuses a
		// stored map.
		Files.write(map.toPath(), new byte[] { 1 });
		VojoPrefs.setMapDownloaded(app(), "1", 2);
		DownloadRouteActivity.openActivity(a, "1", WAY, Arrays.asList(Stage.find("1"), Stage.find("2")));
		DownloadRouteActivity d = (DownloadRouteActivity) next(a);
		// Cancel comes right after the screen opens, before the reuse path's progress ends.
		d.clickOnCancel(null);
		Thread.sleep(2500); // the reuse path's progress takes 2 s
		settle();
		assertTrue(d.isFinishing());
		assertEquals("", VojoPrefs.getTripId(app()));
	}
}
