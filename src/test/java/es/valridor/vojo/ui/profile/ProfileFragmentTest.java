/*
 * Checks ProfileFragment behaviour that depends on state. Before login no profile opens and a
 * sign-in FeedbackDialog shows instead. While my own position is hidden, asking for another user's
 * position gives one toast. Tapping a check-in row either starts a chat with BARRY, whose profile
 * has no stats grid or subtitle, or shows CARMEN's picture, and the view-more control reports when
 * there are no more comments.
 */
package es.valridor.vojo.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojo.ui.messages.ImageDialog;
import es.valridor.vojo.ui.messages.SendMessageActivity;
import es.valridor.vojoapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileFragmentTest extends ProfileCase {

	private static final String BARRY = ProfileFragment.BARRY_ID;

	@Test
	public void withoutLoginNoProfileOpens() {
		MainActivity a = open(MainActivity.class);
		// Empties the queue of intents MainActivity started on its own, so the null check below
		// sees only what openActivity started.
		while (shadowOf(a).getNextStartedActivity() != null) {
			// the start's own screens
		}
		ProfileActivity.openActivity(a, MARTIN);
		// Null here means openActivity started no ProfileActivity without a login.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
		assertEquals("Sign in to use this.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.feedback_title));
	}

	@Test
	public void whileHiddenIAmNotShownOthersPositions() {
		login();
		VojoPrefs.setUserVisible(app(), false);
		profileOf(MARTIN).getView().findViewById(R.id.button_toolbar_showposition).performClick();
		settle();
		assertEquals("Share your own position to see where others are.", ShadowToast.getTextOfLatestToast());
		// Exactly one toast: the hidden state is reported once and no other toast was shown in
		// this test.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void checkinTapsAndBarrysProfile() {
		login();
		// Barry has no stats and no place; his check-in at his POI opens a chat with him
		ProfileFragment f = profileOf(BARRY);
		assertEquals(View.GONE, grid(f).getVisibility());
		assertEquals("", text(f.getView(), R.id.profile_subtitle));
		// The fragment's root view is itself the ListView that holds the check-in rows.
		ListView list = (ListView) f.getView();
		waitFor("Barry's check-in", () -> list.getAdapter().getCount() > 2);
		// Position 1 is the row tapped once more than two rows are loaded; the chat intent
		// asserted below is taken straight from the activity's queue of started intents.
		list.performItemClick(null, 1, 0);
		Intent chat = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(BARRY, chat.getStringExtra("extra.userid"));

		// Carmen's check-in has a picture: a tap shows it
		ProfileFragment c = profileOf(CARMEN);
		ListView clist = (ListView) c.getView();
		waitFor("Carmen's check-in", () -> clist.getAdapter().getCount() > 2);
		clist.performItemClick(null, 1, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);

		// once all are shown, "view more" says there are no more
		c.getView().findViewById(R.id.more_comments).performClick();
		waitFor("the toast", () -> ShadowToast.showedToast("No more comments"));
	}
}
