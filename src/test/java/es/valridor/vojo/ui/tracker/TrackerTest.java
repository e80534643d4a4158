/*
 * Covers the live tracker and sharing a stage on Facebook. One test feeds walking fixes from both
 * location providers and checks distance, climb, speeds, time to go and the height graph. It then
 * stops the stage and checks that the server holds the track and the stage is done. The other two
 * tests post through ShareTrackerActivity and read the feed back. One checks the message, title
 * and map picture, and the other clears the session first and checks that exactly one post exists
 * after a later sign-in.
 */
package es.valridor.vojo.ui.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.TrackSection;
import es.valridor.vojo.model.TripStage;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojo.ui.login.FacebookSession;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TrackerTest extends AppTest {

	/**
	 * Counter shared by every walkTo call in the JVM; it only grows, so each fix's elapsed time is
	 * later than the one before, across tests too.
	 */
	private static long fixes;

	/** The posts of the signed-in Facebook account. */
	private static JSONArray feed() throws Exception {
		// A one-slot array lets the callback lambda hand its result out, since a lambda cannot
		// assign a local variable.
		JSONObject[] feed = new JSONObject[1];
		new Request(Session.getActiveSession(), "me/feed", null, HttpMethod.GET, r -> feed[0] = r.getGraphObject().getInnerJSONObject()).executeAsync();
		// step() sits between the request and the read; if the callback has not run by then,
		// feed[0] is null and the read throws.
		step();
		return feed[0].getJSONArray("data");
	}

	/** A fix at {@code alt} m, walking at 1.4 m/s, from both location providers, each later than the providers' interval asks. */
	private static void walkTo(double lat, double lng, double alt) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(p);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setAccuracy(10);
			l.setAltitude(alt);
			l.setSpeed(1.4f);
			l.setTime(System.currentTimeMillis());
			// The counter grows once per provider, so in the first walkTo call the GPS fix stands
			// at 600 s of elapsed time and the network fix at 1200 s.
			l.setElapsedRealtimeNanos(++fixes * 600000000000L);
			shadowOf(lm).simulateLocation(l);
		}
		step();
	}

	@Test
	public void fixesAddDistanceAndStopSendsTheStage() throws Exception {
		login();
		String tripId = trip("1", "2");
		// Tracking on stage 1 of the trip starts before MainActivity opens, so it is under way
		// when the tracker screen is shown.
		VojoApp.trackData.start(app(), TripStage.findByTripAndStageId(tripId, "1"));
		MainActivity a = open(MainActivity.class);
		drawer(a, Draweritem.TRACKER);
		View v = a.getSupportFragmentManager().findFragmentByTag("mtracker").getView();
		walkTo(42.8700, -8.0000, 565);
		// Each later fix is 0.0027 degrees of latitude further north, so four steps of about 300 m
		// give the 1.2 km asserted below.
		walkTo(42.8727, -8.0000, 572); // 300 m north
		walkTo(42.8754, -8.0000, 585);
		walkTo(42.8781, -8.0000, 590);
		walkTo(42.8808, -8.0000, 578);
		assertEquals("1.2", text(v, R.id.traker_distance));
		TrackSection all = VojoApp.trackData.allTrack;
		assertEquals(25, all.rise, 0.01); // up 7, 13 and 5 m
		// Only the last step goes down, from 590 to 578 m.
		assertEquals(-12, all.descend, 0.01);
		assertEquals("5.0", text(v, R.id.tracker_speed)); // 1.4 m/s
		// the average is distance over time, in km/h; the time to go takes it in m/s
		double kmh = TrackSection.toKmh(all.distance, all.time);
		double shown = Double.parseDouble(text(v, R.id.tracker_average));
		assertTrue(shown + " for " + kmh, shown <= kmh + 0.05 && shown > kmh / 2);
		// Traced: the remaining metres divided by the speed, turned from km/h into m/s, give
		// seconds; calculateTimeToGo returns milliseconds, hence the division by 1000, with one
		// second of tolerance.
		assertEquals((VojoApp.trackData.stageDistance - all.distance) / (all.speed / 3.6), VojoApp.trackData.calculateTimeToGo() / 1000.0, 1);
		assertTrue("the height graph shows", ((ViewGroup) v.findViewById(R.id.graph_container)).getChildAt(0).getHeight() > 0);

		v.findViewById(R.id.btn_tracker_stop_start).performClick();
		feedback().findViewById(R.id.feedback_button).performClick(); // stop
		assertEquals(a.getString(R.string.feedback_stage_end_title2, "1.2", 0L, 0L), text(feedback(), R.id.feedback_title));
		JSONObject track = serverCall("GET", "/users/" + VojoPrefs.getUserId(app()) + "/tracks", null).getJSONArray("tracks").getJSONObject(0);
		assertEquals(tripId, track.getString("_id"));
		assertEquals("1", track.getString("stage"));
		// The stored distance is in metres, and 1200 must match within 5.
		assertEquals(1200, track.getLong("distance"), 5);
		assertEquals(TripStage.STATUS_DONE, TripStage.findByTripAndStageId(tripId, "1").status);
	}

	@Test
	public void sharesAStageOnFacebookWithTheMapPicture() throws Exception {
		login();
		MainActivity a = open(MainActivity.class);
		TrackSection done = new TrackSection("t", "1");
		done.distance = 29000;
		done.time = 5400000; // 1 h 30 min
		ShareTrackerActivity.openActivity(a, Stage.find("1"), done, 0);
		Activity s = next(a);
		// nanoTime makes the message unique, so a post left in the feed by an earlier run cannot
		// match it.
		String text = "Made it " + System.nanoTime();
		EditText message = (EditText) s.findViewById(R.id.share_message);
		message.setText(text);
		message.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor("the post", s::isFinishing);

		JSONArray posts = feed();
		// The last entry of the feed array is taken as the post just made.
		JSONObject post = posts.getJSONObject(posts.length() - 1);
		assertEquals(text, post.getString("message"));
		// A distance of 29000 m shows as 29 in the post's title.
		assertEquals(s.getString(R.string.share_fb_stage_title, VojoApp.getUsername(), "Palas de Rei - Arzúa", "29"), post.getString("name"));
		try (InputStream in = new URL(post.getString("picture")).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	@Test
	public void aShareThatSignsInFirstIsPostedOnce() throws Exception {
		login();
		MainActivity a = open(MainActivity.class);
		ShareTrackerActivity.openActivity(a, Stage.find("1"), new TrackSection("t", "1"), 0);
		Activity s = next(a);
		String text = "Once " + System.nanoTime();
		EditText message = (EditText) s.findViewById(R.id.share_message);
		message.setText(text);
		// the Facebook session is gone, as after the app restarts
		Field active = Session.class.getDeclaredField("active");
		active.setAccessible(true);
		active.set(null, null);
		message.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor("the post", s::isFinishing);
		FacebookSession.getInstance().attemptLogin(a, FacebookSession.permissions); // a later sign-in
		settle();

		JSONArray posts = feed();
		int n = 0;
		for (int i = 0; i < posts.length(); i++) {
			// Counts exact matches only: 0 would mean the share was lost, and 2 that it was posted
			// again after the sign-in.
			if (text.equals(posts.getJSONObject(i).optString("message"))) n++;
		}
		assertEquals(1, n);
	}
}
