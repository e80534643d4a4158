package es.valridor.vojo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import es.valridor.vojo.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PeopleTest extends AppTest {

	@Test
	public void loadBroadcastsTheNameAndCachesOnlyNamedUsers() {
		String unknown = "5f0000000000000000000404";
		String nameless = serverCall("POST", "/devices/register", "{\"userId\":\"\",\"regId\":\"\"}").optString("userId");
		// a pilgrim of this test alone, as earlier tests may leave loads of the others unfinished
		String ana = serverCall("POST", "/users/login", "{\"facebookId\":\"" + System.nanoTime() + "\",\"name\":\"Ana Pereira\"}").optJSONObject("user").optString("_id");
		People.load(app(), ana, true);
		// a second load while the first is under way asks nothing more
		People.load(app(), ana, true);
		People.load(app(), unknown, true);
		People.load(app(), nameless, true);
		waitFor("three answers", () -> broadcasts().size() >= 3);
		settle();

		List<String> got = broadcasts();
		assertEquals(3, got.size());
		assertEquals(true, got.contains(ana + "=Ana Pereira"));
		// the server's 404 for an unknown user is told as an empty name
		assertEquals(true, got.contains(unknown + "="));
		assertEquals(true, got.contains(nameless + "="));
		assertEquals("Ana Pereira", People.get(ana).name);
		assertNull(People.get(nameless));
		assertNull(People.get(unknown));
	}

	private static List<String> broadcasts() {
		List<String> l = new ArrayList<String>();
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			if (Friend.INTENT_BROADCAST_ACTION_FRIEND.equals(i.getAction())) {
				l.add(i.getStringExtra(Friend.INTENT_BROADCAST_FRIEND_ID) + "=" + i.getStringExtra(Friend.INTENT_BROADCAST_FRIEND_NAME));
			}
		}
		return l;
	}
}
