/*
 * Walks the first-start tutorial. The main screen starts the home screen with ten pages, on page
 * 0, and continue moves to page 1. The last page's login button clears the first-tutorial flag,
 * finishes home and starts the login screen. Closing a reopened tutorial returns to the main
 * screen showing the ways list, without starting anything else.
 */
package es.valridor.vojo.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import es.valridor.lib.util.ui.CyclingScrollView;
import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.ui.login.VojoLoginActivity;
import es.valridor.vojo.ui.way.WayListFragment;
import es.valridor.vojoapp.R;

import org.junit.Test;

public class TutorialTest extends AppTest {

	@Test
	public void firstStartPagesTheTutorialAndLeavesByItsButtons() {
		HomeActivity home = (HomeActivity) next(open(MainActivity.class));
		CyclingScrollView pages = (CyclingScrollView) home.findViewById(R.id.cyclingScrollView);
		assertEquals(10, pages.getChildCount());
		assertEquals(0, pages.getCurrentScreen());

		pages.getChildAt(0).findViewById(R.id.tutorial_continue_button).performClick();
		// settle() lets the page change finish before the current screen is read.
		settle();
		assertEquals(1, pages.getCurrentScreen());
		assertEquals(home.getString(R.string.tutorial_2_title), text(pages.getChildAt(1), R.id.cycle_title));
		assertTrue(((TextView) pages.getChildAt(9).findViewById(R.id.tutorial_login_link)).getText().toString().contains("privacy policy"));

		// the last page's login button opens the login screen, started at once
		pages.getChildAt(9).findViewById(R.id.tutorial_login_button).performClick();
		// The flag is cleared by the button click itself, before the login screen has run.
		assertFalse(VojoPrefs.isFirstTutorial(home));
		assertTrue(home.isFinishing());
		assertEquals(VojoLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// cancel, on a tutorial opened again, goes to the list of ways
		home = open(HomeActivity.class);
		home.findViewById(R.id.cycle_close).performClick();
		assertTrue(home.isFinishing());
		MainActivity main = (MainActivity) next(home);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("mways") instanceof WayListFragment);
		// Nothing further is started, so cancel does not lead on to the login screen.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
