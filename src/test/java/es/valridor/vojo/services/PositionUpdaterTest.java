/*
 * Checks that location fixes simulated on the device's location manager reach the app. A network
 * fix for a signed-in user ends up as the user's last position on the server and sets the
 * first-location flag. After the position service is stopped, starting a trip still brings a GPS
 * fix into VojoApp.lastLocation.
 */
package es.valridor.vojo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.TripStage;
import es.valridor.vojoapp.VojoApp;

import org.junit.Test;

public class PositionUpdaterTest extends AppTest {

	/** The device's {@code provider} reports a fix at (lat, lng), {@code accuracy} m wide. */
	private static void fix(String provider, double lat, double lng, float accuracy) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	@Test
	public void aFixFromTheDeviceReachesTheServer() {
		login();
		String me = VojoPrefs.getUserId(app());
		fix(LocationManager.NETWORK_PROVIDER, 42.913, -8.017, 30);

		// The == comparison is exact, so the server must return the latitude unrounded; polling
		// covers the asynchronous upload.
		waitFor("the position on the server", () -> serverCall("GET", "/geo/lastposition/" + me, null).optDouble("lat") == 42.913);
		assertTrue(serverCall("GET", "/geo/lastposition/" + me, null).optDouble("lng") == -8.017);
		waitFor("the first location flag", () -> VojoPrefs.isFirstLocationSent(app()));
	}

	@Test
	public void aTripStartedAfterAndroidStoppedTheServiceIsFollowedByGps() {
		login();
		// The service is stopped first, so only starting the trip can bring location updates back.
		// The step() calls after the start and after the fix let that queued work run.
		stopService(PositionUpdaterService.class);
		VojoApp.trackData.start(app(), TripStage.findByTripAndStageId(trip("1"), "1"));
		step();
		fix(LocationManager.GPS_PROVIDER, 42.871, -8.004, 5);
		step();
		assertEquals(42.871, VojoApp.lastLocation.getLatitude(), 0);
	}
}
