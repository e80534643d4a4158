/*
 * Checks that the configuration screen reached from the drawer signs the user out, and that the
 * profile slot's prompt signs in again. The sign-out row is found by its name rather than by a
 * fixed position, then clicked through the list. Afterwards the app is unregistered, the stored
 * user id is empty and the profile tag holds a LoginFragment.
 */
package es.valridor.vojo.ui.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojo.ui.login.LoginFragment;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import org.junit.Test;

public class ConfigTest extends AppTest {

	@Test
	public void settingsFromTheDrawerSignOut() {
		login();
		MainActivity main = open(MainActivity.class);
		drawer(main, Draweritem.CONFIGURATION);
		ConfigFragment config = (ConfigFragment) main.getSupportFragmentManager().findFragmentByTag("mconfig");
		assertTrue(config.isVisible());

		ExpandableListView list = (ExpandableListView) config.getView();
		int signOut = -1;
		// Scans every row for the one named by the logout string; -1 means none was found.
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			if (row instanceof ConfigItem && ((ConfigItem) row).name.equals(main.getString(R.string.config_menu_logout))) signOut = i;
		}
		assertTrue("a sign-out row", signOut >= 0);
		// getChildAt counts only visible children, so the first visible position is subtracted
		// from the adapter position.
		list.performItemClick(list.getChildAt(signOut - list.getFirstVisiblePosition()), signOut, list.getItemIdAtPosition(signOut));
		step();

		assertFalse(VojoApp.isRegistered());
		assertEquals("", VojoPrefs.getUserId(main));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("mprofile") instanceof LoginFragment);

		// and the prompt signs in again
		main.findViewById(R.id.tutorial_login_button).performClick();
		Activity login = next(main);
		// The login screen finishes on its own; waiting on isFinishing takes the place of a fixed
		// delay.
		waitFor("the login screen to finish", login::isFinishing);
		assertTrue(VojoApp.isRegistered());
	}
}
