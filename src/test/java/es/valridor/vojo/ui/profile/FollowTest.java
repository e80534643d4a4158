/*
 * On another user's profile, the follow button toggles following. Each click is checked in four
 * places: the local Friend store, the logged-in user's friends list on the server, the button's
 * drawable and the toast. waitFor polls the local store because the change lands only after the
 * server call returns.
 */
package es.valridor.vojo.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Friend;
import es.valridor.vojoapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FollowTest extends ProfileCase {

	@Test
	public void followThenUnfollowChangesTheServersFriendsAndTheButton() {
		login();
		ProfileFragment f = profileOf(ANA);
		ImageView follow = (ImageView) f.getView().findViewById(R.id.button_follow);
		// The test starts from not following; if an earlier run had left the follow in place, the
		// first click would unfollow.
		assertEquals(R.drawable.ic_menu_newfriend, shadowOf(follow.getDrawable()).getCreatedFromResId());

		follow.performClick();
		waitFor("follow", () -> Friend.getById(ANA) != null);
		assertTrue(friendsOnServer().contains(ANA));
		assertEquals(R.drawable.ic_menu_newfriend_selected, shadowOf(follow.getDrawable()).getCreatedFromResId());
		assertEquals("You follow Ana Pereira now", ShadowToast.getTextOfLatestToast());

		follow.performClick();
		waitFor("unfollow", () -> Friend.getById(ANA) == null);
		assertFalse(friendsOnServer().contains(ANA));
		assertEquals(R.drawable.ic_menu_newfriend, shadowOf(follow.getDrawable()).getCreatedFromResId());
		assertEquals("You no longer follow Ana Pereira", ShadowToast.getTextOfLatestToast());
	}

	private static String friendsOnServer() {
		// Returns the array's string form, so contains checks for the id as a substring.
		return serverCall("GET", "/users/" + VojoPrefs.getUserId(app()) + "/friends", null).optJSONArray("friends").toString();
	}
}
