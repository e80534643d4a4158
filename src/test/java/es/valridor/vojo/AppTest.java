package es.valridor.vojo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import es.valridor.vojo.ui.login.VojoLoginActivity;
import es.valridor.vojoapp.VojoApp;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/**
 * Base of the tests: the app runs under Robolectric as its manifest says (VojoApp), against one
 * stand-in server for the whole test run (VServer keeps the first root it reads).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (System.getProperty("vojo.server") == null) {
			server = StubServer.start();
			System.setProperty("vojo.server", server.root());
		}
	}

	/** The services running in this test: one already running gets the next start command. */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	@Before
	public void newDevice() {
		services.clear();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** One step of the host: the main looper, then each service the app started. */
	protected static void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			try {
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.get(name).withIntent(intent).startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android stops a running service of the app, as it does once the app is in the background. */
	protected static void stopService(Class<? extends Service> c) {
		services.remove(c.getName()).destroy();
	}

	/** Runs the host (and the network) until the condition holds, for 15 s at most. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		step();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			step();
		}
	}

	/** Runs the host for a while, so that pending requests finish. */
	protected static void settle() {
		for (int i = 0; i < 25; i++) {
			step();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static <T extends Activity> T open(Class<T> c, Intent intent) {
		T a = Robolectric.buildActivity(c, intent).setup().get();
		step();
		return a;
	}

	protected static <T extends Activity> T open(Class<T> c) {
		return open(c, new Intent(app(), c));
	}

	/** The activity that {@code from} started last, opened as the device would. */
	protected static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(app()).getNextStartedActivity();
		}
		assertTrue("an activity was started", intent != null);
		try {
			return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Signs in with the Facebook stand-in's account, through the login screen. */
	protected static void login() {
		VojoLoginActivity a = open(VojoLoginActivity.class);
		a.clickOnLoginFacebook(null);
		waitFor("login", VojoApp::isRegistered);
		settle();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps the drawer row of {@code item}, as the user does. */
	protected static void drawer(MainActivity a, es.valridor.vojo.ui.drawer.Draweritem item) {
		android.widget.ListView list = (android.widget.ListView) a.getSupportFragmentManager()
				.findFragmentById(es.valridor.vojoapp.R.id.navigation_drawer).getView();
		int i = ((es.valridor.vojo.ui.drawer.DrawerAdapter) list.getAdapter()).getPosition(item);
		list.performItemClick(null, i, i);
		step();
	}

	/** Calls the stand-in server directly ({@code path} under its root), to set up or check what it stores. */
	protected static org.json.JSONObject serverCall(String method, String path, String body) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("vojo.server") + path).openConnection();
			c.setRequestMethod(method);
			if (body != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(body.getBytes("UTF-8"));
			}
			java.io.InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
			return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Each test starts the app anew, but the JVM keeps static state: ends the Facebook stand-in's
	 * session and drops the login screens still listening to it, so the next login() signs in again,
	 * and forgets the fragments that earlier screens hid under others.
	 */
	@org.junit.After
	public void forgetStaticState() throws Exception {
		java.lang.reflect.Field f = com.facebook.Session.class.getDeclaredField("active");
		f.setAccessible(true);
		f.set(null, null);
		f = es.valridor.facebooklib.AbstractFacebookSession.class.getDeclaredField("listeners");
		f.setAccessible(true);
		((java.util.List<?>) f.get(es.valridor.vojo.ui.login.FacebookSession.getInstance())).clear();
		f = es.valridor.vojo.VojoActivity.class.getDeclaredField("backList");
		f.setAccessible(true);
		((java.util.Map<?, ?>) f.get(null)).clear();
	}

	/** Puts the device at (lat, lng), both location providers on, as the location service reports it. */
	protected static void locate(double lat, double lng) {
		android.location.LocationManager lm = (android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
		step();
		android.location.Location l = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		step();
	}

	/** The text of view {@code id} in each row of {@code list}, as the list draws it; rows without it are left out. */
	protected static java.util.List<String> rows(android.widget.ListView list, int id) {
		java.util.List<String> l = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list).findViewById(id);
			if (v instanceof TextView) {
				l.add(((TextView) v).getText().toString());
			}
		}
		return l;
	}

	/** Hands the result of {@code done}, which must have finished, back to {@code caller}, as the device does. */
	protected static void result(Activity caller, Activity done) {
		assertTrue(done.getClass().getSimpleName() + " finished", done.isFinishing());
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		step();
	}

	/** The window of the feedback dialog shown last, waited for while the host and the network run. */
	protected static View feedback() {
		waitFor("a feedback dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof es.valridor.vojo.ui.FeedbackDialog
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Starts a trip on way 1 with {@code stages}, recorded as the map download records it; gives its id. */
	protected static String trip(String... stages) {
		String tripId = VojoPrefs.nextTrip(app(), "1");
		for (String id : stages) {
			es.valridor.vojo.model.Stage s = es.valridor.vojo.model.Stage.find(id);
			new es.valridor.vojo.model.TripStage(tripId, "1", "Palas de Rei - Santiago de Compostela", s._id, s.name, s.distance).save(app());
		}
		return tripId;
	}
}
