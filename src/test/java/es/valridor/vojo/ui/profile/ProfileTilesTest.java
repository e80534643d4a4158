package es.valridor.vojo.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import es.valridor.vojo.model.Friend;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfileTilesTest extends ProfileCase {

	@Test
	public void emptyTilesSayWhatIsMissing() {
		login();
		// the seed gives Ana no trips, tracks or pictures: TRAVEL, TRACKER and PHOTOS tiles
		ProfileFragment f = profileOf(ANA);
		String[] toasts = { "No trips yet.", "No trips yet.", "No photos yet." };
		for (int i = 0; i < 3; i++) {
			tapTile(f, i);
			int n = i + 1;
			waitFor("a toast", () -> ShadowToast.shownToastCount() == n);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void anotherUsersFriendsAreNotKeptAsMine() {
		login();
		// the seed has Martín follow Barry, whom I do not know
		Activity a = openTile(profileOf(MARTIN), FRIENDS);
		assertTrue(((ListView) a.findViewById(es.valridor.vojoapp.R.id.listview)).getAdapter().getCount() >= 2);
		assertNull(Friend.getById(ProfileFragment.BARRY_ID));
	}
}
