/*
 * Tests the route screen reached from the drawer: it lists the stages of a trip made by trip(...),
 * opens a stage's detail, deletes the trip so that the next forced sync removes it on the server,
 * and starts a stage into the tracker. Each test calls login() and creates its trip through the
 * AppTest helpers before opening MainActivity. The sync test polls the server with waitFor, since
 * the upload and the deletion happen after the broadcasts that trigger them.
 */
package es.valridor.vojo.ui.way.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.TripStage;
import es.valridor.vojo.services.SyncDataReceiver;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojo.ui.tracker.TrackerStageFragment;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.Arrays;

import org.junit.Test;

public class MyRouteTest extends AppTest {

	@Test
	public void myRouteListsTheTripStagesAndOpensOne() {
		login();
		trip("2", "3");
		MainActivity a = open(MainActivity.class);
		drawer(a, Draweritem.ROUTE);
		View v = a.getSupportFragmentManager().findFragmentByTag("mroute").getView();
		assertEquals("2 stages, 39 km", text(v, R.id.toolbar_title));
		ListView list = (ListView) v.findViewById(R.id.list);
		assertEquals(Arrays.asList("Arzúa - O Pedrouzo", "O Pedrouzo - Santiago de Compostela"), rows(list, R.id.stage_name));

		// A ListView click position counts its header rows, so the header count plus 1 is the
		// second stage row, O Pedrouzo - Santiago de Compostela.
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		Activity d = next(a);
		assertTrue(d instanceof StageDetailActivity);
		assertEquals("O Pedrouzo - Santiago de Compostela", text(d.getWindow().getDecorView(), R.id.stage_name));
		assertEquals(View.VISIBLE, d.findViewById(R.id.view_stage_tracker_action).getVisibility());
	}

	@Test
	public void deletingMyRouteDeletesTheTripOnTheServerAtTheNextSync() throws Exception {
		login();
		String tripId = trip("2", "3");
		// Marking the trip's stages for upload is what makes the forced sync below send the trip,
		// which the server check then waits for.
		TripStage.updateSyncByTripId(TripStage.SYNC_UPLOAD, tripId);
		app().sendBroadcast(new Intent(app(), SyncDataReceiver.class).putExtra("force", true));
		waitFor("the trip uploaded", () -> trips().contains(tripId));
		MainActivity a = open(MainActivity.class);
		drawer(a, Draweritem.ROUTE);
		a.getSupportFragmentManager().findFragmentByTag("mroute").getView().findViewById(R.id.action_delete).performClick();
		// The delete action asks for confirmation in the feedback view, and its button confirms
		// it.
		feedback().findViewById(R.id.feedback_button).performClick();
		// The deletion is left to finish before the second sync, which must see it.
		settle();
		app().sendBroadcast(new Intent(app(), SyncDataReceiver.class).putExtra("force", true));
		waitFor("the trip deleted", () -> !trips().contains(tripId));
	}

	/**
	 * This is the JSON text of the user's trips, so contains(tripId) matches the id anywhere in
	 * that text.
	 */
	private static String trips() {
		return serverCall("GET", "/users/" + VojoPrefs.getUserId(app()) + "/trips", null).optJSONArray("trips").toString();
	}

	@Test
	public void startingAStageOfMyTripOpensTheTracker() {
		login();
		String tripId = trip("1", "2");
		MainActivity a = open(MainActivity.class);
		StageDetailActivity.openStageActivity(a, Stage.find("2"), "1", "Palas de Rei - Santiago de Compostela");
		Activity d = next(a);
		d.findViewById(R.id.button_stage_tracking).performClick();
		// Tapping tracking is expected to close the detail screen, mark stage "2" of the trip in
		// progress and start tracking. Then next(d) must be MainActivity showing the tracker
		// fragment.
		assertTrue(d.isFinishing());
		assertEquals(TripStage.STATUS_IN_PROGRESS, TripStage.findByTripAndStageId(tripId, "2").status);
		assertTrue(VojoApp.trackData.isRunning());
		MainActivity m = (MainActivity) next(d);
		assertTrue(m.getSupportFragmentManager().findFragmentByTag("mtracker") instanceof TrackerStageFragment);
		assertTrue(m.getSupportFragmentManager().findFragmentByTag("mtracker").isVisible());
	}
}
