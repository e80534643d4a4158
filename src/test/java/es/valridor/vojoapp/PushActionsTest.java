/*
 * Hands one push of each action kind to GCMIntentService and checks its effect: toasts, popup
 * activities, notifications, alert categories, a started VIEW intent, broadcasts to
 * SyncMessagesReceiver, a position stored on the server and a stored promo. push builds the
 * RECEIVE intent, runs the service under Robolectric and waits until it stops itself. titled,
 * started and syncMessages then read the shadow notification manager, the started activities and
 * the sent broadcasts. All the checks run in order inside one test, so each one reads the newest
 * activity or broadcast left by its own push.
 */
package es.valridor.vojoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.notification.PopupNotification;
import es.valridor.vojo.services.SyncMessagesReceiver;
import es.valridor.vojo.ui.drawer.Draweritem;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PushActionsTest extends AppTest {

	/**
	 * The app's notifications are read through this manager's shadow, by title or by notification
	 * id.
	 */
	private final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void eachPushActionHasItsEffect() {
		login();
		VojoPrefs.cancelTutorial(app());
		String me = VojoPrefs.getUserId(app());

		push("TOAST", "message", "Buen camino");
		assertEquals("Buen camino", ShadowToast.getTextOfLatestToast());

		push("POPUP", "alert", "The hostel is full", "title", "Melide");
		Intent popup = started(PopupNotification.class);
		assertEquals("Melide", popup.getStringExtra("title"));
		assertEquals("The hostel is full", popup.getStringExtra("msg"));

		// When the push gives no title, a NOTIFICATION push also opens PopupNotification, titled
		// "VOJO".
		push("NOTIFICATION", "message", "Rain tomorrow");
		popup = started(PopupNotification.class);
		assertEquals("VOJO", popup.getStringExtra("title"));
		assertEquals("Rain tomorrow", popup.getStringExtra("msg"));

		// a web popup is a notification; tapping it opens the popup through the main screen
		push("WEB_POPUP", "title", "Festival", "alert", "Music tonight", "messageId", "m7", "url", "http://appserver.example/f", "continue", "http://appserver.example/c");
		Notification n = titled("Festival");
		// The notification's PendingIntent saves the intent that opens MainActivity. next() gives
		// the activity MainActivity then starts, and that activity's intent carries the popup's
		// extras, renamed to msgId and webUrl.
		popup = next(open(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent())).getIntent();
		assertEquals(PopupNotification.class.getName(), popup.getComponent().getClassName());
		assertEquals("m7", popup.getStringExtra("msgId"));
		assertEquals("http://appserver.example/f", popup.getStringExtra("webUrl"));
		assertEquals("Music tonight", popup.getStringExtra("msg"));

		// an alert of a category switched off shows nothing
		VojoPrefs.setAlertActive(app(), 17, false);
		// With category 17 switched off, no notification carries this title. After it is switched
		// on again, the same push does post one.
		push("ALERT", "category", "17", "title", "Menu of the day");
		assertEquals(null, titled("Menu of the day"));
		VojoPrefs.setAlertActive(app(), 17, true);
		push("ALERT", "category", "17", "title", "Menu of the day");
		assertNotNull(titled("Menu of the day"));

		push("INTENT", "intent_action", Intent.ACTION_VIEW, "intent_uri", "http://appserver.example/news");
		Intent view = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://appserver.example/news"), view.getData());

		push("SYNC_MESSAGES");
		// A SYNC_MESSAGES push broadcasts without a message list, unlike GEOMESSAGE below, which
		// passes its "messages" value through as is.
		assertEquals(null, syncMessages().getStringExtra(SyncMessagesReceiver.EXTRA_MESSAGE_LIST));

		push("NEW_FRIEND", "friendId", "550000000000000000000004", "friend", "Ana Pereira");
		// The new-friend notification is looked up by id 11. The same push is also expected to
		// broadcast a sync of the messages.
		assertEquals(app().getString(R.string.notification_new_friend_subtitle, "Ana Pereira"),
				shadowOf(nm).getNotification(11).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(syncMessages());

		push("GEOMESSAGE", "messages", "a1,b2");
		assertEquals("a1,b2", syncMessages().getStringExtra(SyncMessagesReceiver.EXTRA_MESSAGE_LIST));

		Location here = new Location("network");
		here.setLatitude(42.926);
		here.setLongitude(-8.161);
		here.setAccuracy(20);
		// The service sends the position it finds in lastLocation, so it is set before the push.
		VojoApp.lastLocation.set(here);
		push("GETLOCATION");
		// The check compares exactly 42.926, so the server must store the latitude as sent.
		waitFor("the position on the server", () -> serverCall("GET", "/geo/lastposition/" + me, null).optDouble("lat") == 42.926);

		// dfrom and dto are in seconds, so the promo is valid from now until 86400 seconds (one
		// day) later.
		long now = System.currentTimeMillis() / 1000;
		push("_OFFER", "promo", "570000000000000000000001", "poi", "000000000000000000000005", "dfrom", "" + now, "dto", "" + (now + 86400),
				"title", "Free coffee", "text", "With any breakfast", "type", "2");
		assertNotNull(Promo.find("570000000000000000000001"));
		// The promo's notification must be the one posted under id 14, and it counts as one unread
		// promo on the drawer's badge.
		assertEquals(shadowOf(nm).getNotification(14), titled("Free coffee"));
		assertEquals(1, VojoPrefs.getUnreadPromos(app()));
		assertEquals(1, Draweritem.PROMOS.badge);
	}

	/** Hands a push (action, then key/value pairs) to the app's push service and waits until it is handled. */
	private static void push(String action, String... data) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app(), GCMIntentService.class).putExtra("action", action);
		// data holds key/value pairs in turn, so an odd length throws on the missing last value.
		for (int i = 0; i < data.length; i += 2) {
			intent.putExtra(data[i], data[i + 1]);
		}
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		// The push counts as handled only once the service has stopped itself.
		waitFor(action + " handled", () -> shadowOf(service).isStoppedBySelf());
		step();
	}

	private Notification titled(String title) {
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Returns the first notification whose title matches, or null when none does, which
			// lets the alert check prove absence.
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
		}
		return null;
	}

	private static Intent started(Class<?> activity) {
		// This takes the next started activity off the shadow's queue, so calls must follow the
		// order in which activities are started.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The last broadcast sent to SyncMessagesReceiver. */
	private static Intent syncMessages() {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// Searching from the end finds the newest matching broadcast. Broadcasts with no explicit
		// component are skipped.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getComponent() != null && sent.get(i).getComponent().getClassName().equals(SyncMessagesReceiver.class.getName())) {
				return sent.get(i);
			}
		}
		throw new AssertionError("no broadcast to SyncMessagesReceiver");
	}
}
