/*
 * Checks that a forced sync broadcast uploads a locally saved trip marked for upload and fetches
 * promos. The test saves two stages under a fresh trip id, marks the trip SYNC_UPLOAD and fires
 * the receiver with force set. It waits until the first stage reads SYNC_DONE before reading the
 * server's trip list.
 */
package es.valridor.vojo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.model.TripStage;

import org.json.JSONArray;
import org.junit.Test;

public class SyncDataTest extends AppTest {

	@Test
	public void aForcedSyncFetchesPromosAndUploadsTheNewTrip() throws Exception {
		login();
		String me = VojoPrefs.getUserId(app());
		String trip = VojoPrefs.nextTrip(app(), "1");
		new TripStage(trip, "1", "Camino Francés", "1", "Palas de Rei - Arzúa", 29000).save(app());
		new TripStage(trip, "1", "Camino Francés", "2", "Arzúa - O Pedrouzo", 19000).save(app());
		// The stages are marked only after both are saved, so the sync sees the whole trip as
		// pending upload.
		TripStage.updateSyncByTripId(TripStage.SYNC_UPLOAD, trip);

		app().sendBroadcast(new Intent(app(), SyncDataReceiver.class).putExtra("force", true));
		waitFor("the trip uploaded", () -> TripStage.listByTripId(trip).get(0).sync == TripStage.SYNC_DONE);

		JSONArray trips = serverCall("GET", "/users/" + me + "/trips", null).getJSONArray("trips");
		int found = -1;
		for (int i = 0; i < trips.length(); i++) {
			// found stays -1 if the trip is missing, which makes the getJSONObject calls below
			// throw and fail the test.
			if (trips.getJSONObject(i).getString("_id").equals(trip)) found = i;
		}
		assertEquals(2, trips.getJSONObject(found).getInt("stages"));
		// The expected distance is the sum of the two stages, 29000 + 19000 = 48000, and stages
		// counts the two saved.
		assertEquals(48000, trips.getJSONObject(found).getLong("distance"));
		assertNotNull(Promo.find("560000000000000000000001"));
	}
}
