/*
 * Checks two routes to sign in, from the main screen's prompt and from the tutorial's last page.
 * Both end on the profile fragment, with the drawer showing the signed-in name and the app
 * registered. The main screen is driven through an ActivityController, so signIn can pause and
 * stop it while the login screen runs, then restart and resume it as if the login screen had
 * closed over it.
 */
package es.valridor.vojo.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import es.valridor.lib.util.ui.CyclingScrollView;
import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.ui.home.HomeActivity;
import es.valridor.vojo.ui.profile.ProfileFragment;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTest {

	@Test
	public void theMainScreenPromptSignsInWithFacebookAndTheServerAndShowsTheProfile() {
		// The tutorial is cancelled so the main screen shows its own sign-in prompt instead of
		// starting the home screen.
		VojoPrefs.cancelTutorial(app());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		step();
		main.get().findViewById(R.id.tutorial_login_button).performClick();
		VojoLoginActivity login = signIn(main, main.get());
		seeProfile(main);
		assertFalse(VojoPrefs.getUserId(app()).isEmpty());
		// The login screen ends with RESULT_OK.
		assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(login).getResultCode());
	}

	@Test
	public void theTutorialsLoginButtonEndsOnTheProfile() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		step();
		HomeActivity home = (HomeActivity) next(main.get());
		CyclingScrollView pages = (CyclingScrollView) home.findViewById(R.id.cyclingScrollView);
		pages.getChildAt(9).findViewById(R.id.tutorial_login_button).performClick();
		signIn(main, home);
		seeProfile(main);
	}

	/** The login screen, started from {@code from} over the paused main screen, signs in; the main screen comes back. */
	private static VojoLoginActivity signIn(ActivityController<MainActivity> main, Activity from) {
		// Pausing and stopping first mimics the main screen being covered by the login screen.
		main.pause().stop();
		VojoLoginActivity login = (VojoLoginActivity) next(from);
		waitFor("the login screen to finish", login::isFinishing);
		// The result is handed back only when the main screen started the login screen; on the
		// tutorial route, the home screen started it, so no result goes to the main screen.
		if (from == main.get()) {
			result(from, login);
		}
		// Restarting and resuming lets the main screen react to the new sign-in, and step() runs
		// the work that follows.
		main.restart().resume();
		step();
		return login;
	}

	private static void seeProfile(ActivityController<MainActivity> main) {
		// The profile tag must now hold a ProfileFragment, not the LoginFragment shown while
		// signed out.
		assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("mprofile") instanceof ProfileFragment);
		ListView drawer = (ListView) main.get().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		assertEquals("Lucía Ferreiro", text(drawer.getChildAt(0), R.id.drawer_profile_name));
		assertTrue(VojoApp.isRegistered());
	}
}
