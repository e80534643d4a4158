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

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** One step of the host: the main looper, then each service the app started. */
	protected static void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(c, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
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
		int i = ((android.widget.ArrayAdapter<?>) list.getAdapter()).getPosition(item);
		list.performItemClick(null, i, i);
		step();
	}
}
