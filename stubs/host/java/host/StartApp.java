/*
 * Stand-in for the Android host's launcher: Robolectric creates the application the manifest names
 * (es.valridor.vojoapp.VojoApp), this class opens the manifest's launcher activity, then does what
 * the device would do next: it runs the services the app starts and opens the activities it starts
 * (the tutorial on a first start), and lets the main looper and the network run. It prints the texts
 * of the screen on top and writes a PNG of it to target/start-screen.png (and, where the screen
 * has the drawer, its entries and target/start-drawer.png as a tap on the drawer button shows it). The stand-in server from
 * stubs/server answers the app, through the setting -Dvojo.server.
 *
 * Run by the README's start command (mvn -Pstart test); -Dstart.pastTutorial=true starts with the
 * tutorial already seen.
 */
package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.valridor.vojo.VojoPrefs;
import es.valridor.vojoapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static StubServer server;

	/** The services started so far: a service already running gets the next start command. */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
		System.setProperty("vojo.server", server.root());
		System.out.println("Stand-in server: " + server.root());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (Boolean.getBoolean("start.pastTutorial")) {
			VojoPrefs.cancelTutorial(app);
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity top = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		for (int i = 0; i < 40; i++) {
			top = runHost(app, top);
			Thread.sleep(100);
		}
		View screen = top.getWindow().getDecorView();
		assertTrue("the screen came up", screen.isShown() && !top.isFinishing());
		System.out.println("Screen: " + top.getClass().getName());
		System.out.println("Title: " + top.getTitle());
		printTexts(screen);
		writePng(screen, "target/start-screen.png");
		DrawerLayout drawer = (DrawerLayout) top.findViewById(R.id.drawer_layout);
		if (drawer != null) {
			// what the user sees on tapping the drawer button
			drawer.openDrawer(GravityCompat.START, false);
			runHost(app, top);
			System.out.println("Drawer:");
			printTexts(top.findViewById(R.id.navigation_drawer));
			writePng(screen, "target/start-drawer.png");
		}
	}

	private static void writePng(View screen, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File(name);
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG: " + png.getAbsolutePath());
	}

	/** One step of the host: the main looper, then each started service and activity. */
	private static Activity runHost(Application app, Activity top) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
			}
			services.get(name).withIntent(intent).startCommand(0, 1);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> s = services.remove(intent.getComponent().getClassName());
			if (s != null) {
				s.destroy();
			}
		}
		while ((intent = nextActivity(app, top)) != null) {
			if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
				Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				top = Robolectric.buildActivity(c, intent).setup().get();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return top;
	}

	private static Intent nextActivity(Application app, Activity top) {
		Intent intent = shadowOf(top).getNextStartedActivity();
		return intent != null ? intent : shadowOf(app).getNextStartedActivity();
	}

	private static void printTexts(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
