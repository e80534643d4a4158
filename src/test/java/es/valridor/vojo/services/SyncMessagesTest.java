/*
 * Checks the message sync receiver in its two modes. With no extra, it fetches new messages for
 * the signed-in user, stores them, raises the unread count and posts notification 13. With a
 * comma-separated list of ids, it fetches just those messages. Messages are created by posting to
 * the server as one fixed sender, and stored() scans the local messages listed for that sender.
 */
package es.valridor.vojo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SyncMessagesTest extends AppTest {

	private static final String MARTIN = "550000000000000000000002";

	@Test
	public void newMessagesAreFetchedStoredAndNotified() throws Exception {
		login();
		String me = VojoPrefs.getUserId(app());
		// The unread count is read before sending, so the check only needs it to grow, whatever
		// earlier state left.
		long unread = VojoPrefs.getUnreadMessage(app());
		send(me, "See you in Arzúa");
		app().sendBroadcast(new Intent(app(), SyncMessagesReceiver.class));
		waitFor("the message", () -> stored("See you in Arzúa"));
		assertTrue(VojoPrefs.getUnreadMessage(app()) > unread);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(13));

		// messages asked for by id (as a geo-message push names them), two in one request
		String ids = send(me, "Octopus at 8") + "," + send(me, "Bring the credential");
		long before = VojoPrefs.getUnreadMessage(app());
		app().sendBroadcast(new Intent(app(), SyncMessagesReceiver.class).putExtra(SyncMessagesReceiver.EXTRA_MESSAGE_LIST, ids));
		waitFor("both messages", () -> stored("Octopus at 8") && stored("Bring the credential"));
		// Each of the two fetched messages adds exactly one to the unread count.
		assertEquals(before + 2, VojoPrefs.getUnreadMessage(app()));
	}

	/** Martín sends {@code text} to {@code to}; the new message's id. */
	private static String send(String to, String text) throws Exception {
		JSONObject m = new JSONObject().put("from", MARTIN).put("geofence", false).put("to", new JSONArray().put(to)).put("text", text);
		// Posts to the server's /messages/sendd path and returns the _id of the reply's message
		// object.
		return serverCall("POST", "/messages/sendd", m.toString()).getJSONObject("message").getString("_id");
	}

	private static boolean stored(String text) {
		// Looks at no more than 100 messages listed for the sender, so a match depends on each
		// test text being unique among them.
		for (Message m : Message.listAllByUser(MARTIN, 100)) {
			if (text.equals(m.text)) return true;
		}
		return false;
	}
}
