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

	@Test
	public void aFixFromTheDeviceReachesTheServer() {
		login();
		String me = VojoPrefs.getUserId(app());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(42.913);
		fix.setLongitude(-8.017);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		waitFor("the position on the server", () -> serverCall("GET", "/geo/lastposition/" + me, null).optDouble("lat") == 42.913);
		assertTrue(serverCall("GET", "/geo/lastposition/" + me, null).optDouble("lng") == -8.017);
		waitFor("the first location flag", () -> VojoPrefs.isFirstLocationSent(app()));
	}

	@Test
	public void aTripStartedAfterAndroidStoppedTheServiceIsFollowedByGps() {
		login();
		stopService(PositionUpdaterService.class);
		VojoApp.trackData.start(app(), TripStage.findByTripAndStageId(trip("1"), "1"));
		step();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.871);
		fix.setLongitude(-8.004);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		step();
		assertEquals(42.871, VojoApp.lastLocation.getLatitude(), 0);
	}
}
