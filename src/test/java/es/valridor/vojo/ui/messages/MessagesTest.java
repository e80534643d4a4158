/*
 * Drives the messaging screens end to end against a running test server. fromMartin posts a
 * message to the logged-in user through the server's send endpoint, inbox opens the inbox from the
 * drawer, and texts reads back what the server stores for a user. Each test logs in first and tags
 * its texts with System.nanoTime(), so its own messages can be told apart from those that earlier
 * runs left on the same server. Inbox rows are found by sender id through rowOf rather than by
 * position, because other senders' rows can come before them.
 */
package es.valridor.vojo.ui.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Message;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojoapp.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MessagesTest extends AppTest {

	/**
	 * Sender id for messages delivered to the logged-in user, and the recipient id when the app
	 * sends a message.
	 */
	private static final String MARTIN = "550000000000000000000002";

	/** Martín sends me a message through the server, as his app would. */
	private static void fromMartin(String text) throws Exception {
		// Builds the body the send endpoint takes: from, geofence false, a one-element to array
		// with the logged-in user's id, and the text. It must run after login(), because the
		// recipient id is read from VojoPrefs.
		serverCall("POST", "/messages/sendd", new JSONObject().put("from", MARTIN).put("geofence", false)
				.put("to", new JSONArray().put(VojoPrefs.getUserId(app()))).put("text", text).toString());
	}

	/** The inbox of a new MainActivity, opened from the drawer. */
	private static ListView inbox() {
		// Each call builds a fresh MainActivity, so calling inbox() twice opens two separate
		// screens.
		MainActivity a = open(MainActivity.class);
		drawer(a, Draweritem.CONVERSATION);
		// settle() lets the drawer's fragment transaction and the inbox fetch run before the
		// fragment is looked up by its tag.
		settle();
		return (ListView) a.getSupportFragmentManager().findFragmentByTag("mconversation").getView().findViewById(R.id.messages_list);
	}

	private static int rowOf(ListView list, String from) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares each adapter item's from field and returns the first match, which fits an
			// inbox that holds one row per sender.
			if (from.equals(((Message) list.getAdapter().getItem(i)).from)) return i;
		}
		// Throwing instead of returning -1 makes a missing row fail the test with the sender id in
		// the message.
		throw new AssertionError("no row for " + from);
	}

	/** The texts of the messages the server has for {@code user}. */
	private static List<String> texts(String user) throws Exception {
		// lastUpdate=0 asks for the whole history, so the list also holds texts from earlier tests
		// and runs; callers only test membership with contains.
		JSONArray a = serverCall("GET", "/messages/get/" + user + "?lastUpdate=0", null).getJSONArray("messages");
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.getJSONObject(i).getString("text"));
		}
		return l;
	}

	@Test
	public void inboxListsTheLastMessageOfEachSender() throws Exception {
		login();
		// A text that is unique to this run, so the last-message assertion cannot pass on a row
		// that an earlier run left behind.
		String text = "Inbox " + System.nanoTime();
		fromMartin("Earlier " + text);
		fromMartin(text);
		ListView list = inbox(); // fetches the new messages and shows them at once
		// The list is read only once its parent view is visible, which marks the end of the load.
		waitFor("the list", () -> ((View) list.getParent()).getVisibility() == View.VISIBLE);
		View row = list.getAdapter().getView(rowOf(list, MARTIN), null, list);
		assertEquals("Martín Souto", text(row, R.id.cell_user_messages_user));
		assertEquals(text, text(row, R.id.cell_user_messages_lastmessage));
		// Both messages are still unread at this point, so the row's badge shows.
		assertEquals(View.VISIBLE, row.findViewById(R.id.cell_user_messages_badge).getVisibility());

		// a later message is notified by the sync; opening the inbox clears the notification
		fromMartin("Later " + text);
		// Fires the sync receiver directly instead of waiting for its schedule.
		app().sendBroadcast(new Intent(app(), es.valridor.vojo.services.SyncMessagesReceiver.class));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The receiver's fetch finishes asynchronously, so the test polls for notification 13
		// instead of checking once.
		waitFor("the notification", () -> shadowOf(nm).getNotification(13) != null);
		inbox();
		// Opening the inbox again must cancel that same notification 13.
		assertEquals(null, shadowOf(nm).getNotification(13));
	}

	@Test
	public void aConversationShowsTheMessagesWithTheFriend() throws Exception {
		login();
		String text = "Thread " + System.nanoTime();
		fromMartin(text + " 1");
		fromMartin(text + " 2");
		inbox();
		ListView inbox = inbox();
		// Clicking the sender's row opens the conversation in a MessagesListFragment.
		inbox.performItemClick(null, rowOf(inbox, MARTIN), 0);
		step();
		MessagesListFragment f = null;
		// More than one MessagesListFragment can be attached, so the visible one is taken as the
		// open conversation.
		for (Fragment x : ((MainActivity) inbox.getContext()).getSupportFragmentManager().getFragments()) {
			if (x instanceof MessagesListFragment && x.isVisible()) f = (MessagesListFragment) x;
		}
		ListView list = (ListView) f.getView().findViewById(R.id.messages_list);
		// With the footer last, n - 1 is the newest message and n - 2 the one before it. For
		// example, 5 rows give n = 4, so rows 2 and 3 hold the two texts in the order they were
		// sent.
		int n = list.getCount() - 1; // the last row is the footer
		assertEquals(text + " 1", text(list.getAdapter().getView(n - 2, null, list), R.id.cell_user_messages_text));
		assertEquals(text + " 2", text(list.getAdapter().getView(n - 1, null, list), R.id.cell_user_messages_text));
		// After the conversation is read, the inbox row hides its badge with INVISIBLE rather than
		// GONE.
		assertEquals(View.INVISIBLE, inbox.getAdapter().getView(rowOf(inbox, MARTIN), null, inbox).findViewById(R.id.cell_user_messages_badge).getVisibility());
	}

	@Test
	public void backInANewMainScreenKeepsItsInbox() throws Exception {
		login();
		fromMartin("Back " + System.nanoTime());
		// Built with Robolectric directly rather than open(), so this controller can later be
		// paused, stopped and destroyed.
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
		drawer(left.get(), Draweritem.CONVERSATION);
		settle();
		ListView old = (ListView) left.get().getSupportFragmentManager().findFragmentByTag("mconversation").getView().findViewById(R.id.messages_list);
		old.performItemClick(null, rowOf(old, MARTIN), 0);
		step();
		// This first screen is destroyed while its conversation is still open; the new
		// MainActivity below must not carry that state over.
		left.pause().stop().destroy(); // the main screen with the open conversation is left
		ListView inbox = inbox();
		MainActivity a = (MainActivity) inbox.getContext();
		// Back on the new screen must leave the inbox fragment visible.
		a.onBackPressed();
		step();
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("mconversation").isVisible());
	}

	@Test
	public void theKeyboardSendsNoEmptyMessage() throws Exception {
		login();
		MainActivity a = open(MainActivity.class);
		String inbox = "/messages/get/" + MARTIN + "?lastUpdate=0";
		// Counts the messages stored for the MARTIN id before the attempt, so the check does not
		// depend on what earlier runs left.
		int before = serverCall("GET", inbox, null).getJSONArray("messages").length();
		SendMessageActivity.openActivity(a, MARTIN, "Martín Souto", true);
		Activity s = next(a);
		// The text button shows the text field; the send action is then fired with that field
		// still empty.
		s.findViewById(R.id.send_message_text_button).performClick();
		((EditText) s.findViewById(R.id.send_message_text_edit_text)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		settle();
		// An unchanged count means nothing reached the server.
		assertEquals(before, serverCall("GET", inbox, null).getJSONArray("messages").length());
	}

	@Test
	public void sendsTextAndPhotoThatTheFriendReads() throws Exception {
		login();
		MainActivity a = open(MainActivity.class);
		SendMessageActivity.openActivity(a, MARTIN, "Martín Souto", true);
		Activity s = next(a);
		assertEquals("Martín Souto", text(s.getWindow().getDecorView(), R.id.to_header_identifiers_text));
		String text = "Hello " + System.nanoTime();
		s.findViewById(R.id.send_message_text_button).performClick();
		((EditText) s.findViewById(R.id.send_message_text_edit_text)).setText(text);
		// a photo picked from the gallery
		s.findViewById(R.id.send_message_image_button).performClick();
		File photo = new File(app().getCacheDir(), "photo.png");
		// Downloads the server's avatar image for the MARTIN id to use as the photo, so no image
		// needs to be bundled; vojo.server is a system property of the test run.
		try (InputStream in = new URL(System.getProperty("vojo.server") + "/users/" + MARTIN + "/avatar").openStream()) {
			Files.write(photo.toPath(), in.readAllBytes());
		}
		// Answers the gallery intent started by the image button with a file Uri, as if the user
		// had picked that file.
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		s.findViewById(R.id.message_done_button).performClick();
		assertEquals(s.getString(R.string.alert_ok_message_sent), text(feedback(), R.id.feedback_title));

		JSONArray inbox = serverCall("GET", "/messages/get/" + MARTIN + "?lastUpdate=0", null).getJSONArray("messages");
		// The last element is taken as the message just sent, which relies on the server listing
		// messages oldest first.
		JSONObject m = inbox.getJSONObject(inbox.length() - 1);
		assertEquals(text, m.getString("text"));
		assertEquals(VojoPrefs.getUserId(app()), m.getString("from"));
		// A non-empty download from the URL that Message builds shows the photo was stored with
		// the message.
		try (InputStream in = new URL(new Message(m).getImageURL()).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	@Test
	public void aMessageAtAPlaceReachesWhoeverComesThere() throws Exception {
		login();
		// Sets the device position that the message is pinned to.
		locate(42.8782, -8.5448);
		MainActivity a = open(MainActivity.class);
		SendMessageActivity.openActivity(a);
		Activity s = next(a);
		// The proximity toggle makes this a message left at the current place rather than one sent
		// to a person.
		s.findViewById(R.id.proximity).performClick();
		s.findViewById(R.id.send_message_text_button).performClick();
		String text = "Left here " + System.nanoTime();
		((EditText) s.findViewById(R.id.send_message_text_edit_text)).setText(text);
		s.findViewById(R.id.message_done_button).performClick();
		assertEquals(s.getString(R.string.alert_ok_message_sent_to_location), text(feedback(), R.id.feedback_title));

		// someone else: 200 m away nothing, then within the 50 m the message is theirs
		String other = serverCall("POST", "/devices/register", "{\"userId\":\"\",\"regId\":\"\"}").getString("userId");
		// 42.8800 is 0.0018 degrees of latitude north of the message, about 200 m at 0.009 degrees
		// per km, so it is outside the range.
		serverCall("POST", "/geo/" + other + "/position", "{\"lat\":42.8800,\"lng\":-8.5448}");
		assertFalse(texts(other).contains(text));
		// This position is 0.0002 degrees of latitude and 0.0001 of longitude away, about 22 m and
		// 8 m, so it is inside 50 m; after this report the server lists the message for the new
		// user.
		serverCall("POST", "/geo/" + other + "/position", "{\"lat\":42.8784,\"lng\":-8.5449}");
		assertTrue(texts(other).contains(text));
	}
}
