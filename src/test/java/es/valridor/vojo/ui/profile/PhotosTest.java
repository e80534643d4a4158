/*
 * Checks paging of a user's photo grid. A freshly registered user gets 21 check-ins, each with its
 * own image, and the PHOTOS tile opens a ProfileListImagesActivity. That screen must load both
 * pages, show each picture once and open an ImageDialog on a tap.
 */
package es.valridor.vojo.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import es.valridor.vojo.ui.messages.ImageDialog;
import es.valridor.vojoapp.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PhotosTest extends ProfileCase {

	@Test
	public void showsAllOfAUsersPhotosPageByPageAndOpensOne() {
		login();
		// a new user with 21 pictures: one more than the server's page
		String user = serverCall("POST", "/devices/register", "{\"userId\":\"\",\"regId\":\"\"}").optString("userId");
		for (int i = 0; i < 21; i++) {
			// Each check-in carries its own image name, so the 21 grid items differ from each
			// other only if no page repeats another page's entries.
			serverCall("POST", "/poi/5/checkin", "{\"userId\":\"" + user + "\",\"image\":\"p" + i + ".png\"}");
		}
		Activity a = openTile(profileOf(user), PHOTOS);
		assertTrue(a instanceof ProfileListImagesActivity);
		GridView grid = (GridView) a.findViewById(R.id.gridview);
		waitFor("the second page", () -> grid.getAdapter().getCount() >= 21);
		settle();
		Set<Object> shown = new HashSet<Object>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			shown.add(grid.getAdapter().getItem(i));
		}
		assertEquals(21, grid.getAdapter().getCount());
		// A set as large as the item count proves the second page added no item already on the
		// first.
		assertEquals(21, shown.size());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);
	}
}
