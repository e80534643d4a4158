/*
 * Checks the signed-in user's friend list from start to finish. After following CARMEN on the
 * server, the FRIENDS tile of my profile opens a FriendsListActivity with as many rows as the
 * server reports friends. The followed user is then stored locally as a friend, and tapping that
 * row opens a ProfileActivity titled with the same name.
 */
package es.valridor.vojo.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Friend;
import es.valridor.vojoapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class FriendsListTest extends ProfileCase {

	@Test
	public void listsMyFriendsAndOpensTheirProfiles() {
		login();
		String me = VojoPrefs.getUserId(app());
		serverCall("POST", "/users/" + me + "/follow/" + CARMEN, "{}");
		JSONArray onServer = serverCall("GET", "/users/" + me + "/friends", null).optJSONArray("friends");

		Activity a = openTile(myProfile(), FRIENDS);
		assertTrue(a instanceof FriendsListActivity);
		ListView list = (ListView) a.findViewById(R.id.listview);
		List<String> names = new ArrayList<String>();
		int carmen = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is rendered fresh through getView with no recycled view, so rows outside
			// the visible part of the list are read too; names is filled in adapter order, so
			// names.get(i) on the next line is row i.
			names.add(text(list.getAdapter().getView(i, null, list), R.id.cell_contacts_name));
			if (names.get(i).equals("Carmen Vidal")) carmen = i;
		}
		assertEquals(onServer.length(), names.size());
		assertTrue(names.toString(), carmen >= 0);
		// my own list is kept as my friends
		assertTrue(Friend.getById(CARMEN).friend);

		list.performItemClick(null, carmen, carmen);
		ProfileActivity p = (ProfileActivity) next(a);
		settle();
		assertEquals("Carmen Vidal", text(p.getWindow().getDecorView(), R.id.profile_title));
	}
}
