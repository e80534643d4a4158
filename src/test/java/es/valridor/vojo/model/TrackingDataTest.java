package es.valridor.vojo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.Location;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.VojoPrefs;

import org.junit.Test;

public class TrackingDataTest extends AppTest {

	/** A fix {@code north} metres north of the start, with the given accuracy. */
	private static Location at(double north, float accuracy) {
		Location l = new Location("gps");
		l.setLatitude(42.9 + north / 111195.0);
		l.setLongitude(-8.0);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void onlyGoodFixesAddDistance() {
		TrackingData td = new TrackingData();
		td.start(app(), TripStage.findByTripAndStageId(trip("1"), "1"));
		td.update(app(), at(0, 10)); // the first fix only sets the start
		assertEquals(0, td.allTrack.distance);
		td.update(app(), at(200, 150)); // too inaccurate
		td.update(app(), at(50, 10)); // too close
		assertEquals(0, td.allTrack.distance);
		td.update(app(), at(100, 10)); // 100 m from the start
		assertEquals(100, td.allTrack.distance, 1);

		td.update(app(), at(5100, 10)); // a 5 km jump, then back: the outlier is dropped
		td.update(app(), at(180, 10));
		assertEquals(180, td.allTrack.distance, 1);
		td.update(app(), at(5180, 10)); // a jump confirmed by the next fix counts
		assertEquals(180, td.allTrack.distance, 1);
		td.update(app(), at(5230, 10));
		assertEquals(5230, td.allTrack.distance, 10);
		assertEquals(5230 / 29000.0, td.progress, 0.001);

		td.lastUpdateTime = System.currentTimeMillis() + 60000; // the last fix is later than now
		td.update(app(), at(5400, 10));
		assertEquals(5230, td.allTrack.distance, 10);

		td.pause(app()); // paused, the position follows but adds nothing
		td.update(app(), at(6000, 10));
		td.resume(app());
		td.update(app(), at(6100, 10));
		assertEquals(5330, td.allTrack.distance, 10);
	}

	@Test
	public void aFinishedStageIsNotRestoredAsStarted() {
		TrackingData td = new TrackingData();
		td.start(app(), TripStage.findByTripAndStageId(trip("1"), "1"));
		td.finish(app());
		assertFalse(VojoPrefs.readTrackingData(app()).isStarted());
	}
}
