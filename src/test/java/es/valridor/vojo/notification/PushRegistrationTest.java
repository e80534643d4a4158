/*
 * Checks that opening the main screen on a device with no push registration id obtains one, that
 * the server then stores that id under the device's user id while the app counts itself only as
 * fake-registered, and that a registration intent reporting the id as unregistered makes the
 * server drop it. The server's side is read straight from its pushIds map by reflection.
 */
package es.valridor.vojo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojoapp.GCMIntentService;
import es.valridor.vojoapp.VojoApp;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class PushRegistrationTest extends AppTest {

	@Test
	public void aNewDeviceGetsAPushIdAndAnAnonymousUserOnTheServer() {
		assertEquals("", GCMRegistrar.getRegistrationId(app()));
		open(MainActivity.class);
		String regId = GCMRegistrar.getRegistrationId(app());
		assertFalse(regId.isEmpty());
		// The upload runs asynchronously, so the test polls until the server's map pairs the
		// current user id with the new registration id.
		waitFor("the push id on the server", () -> regId.equals(pushIds().get(VojoPrefs.getUserId(app()))));
		assertTrue(VojoApp.isFakeRegistered());
		assertFalse(VojoApp.isRegistered());

		// the push service dropping the id unregisters it
		settle();
		// The user id is captured before the unregistration so the final check looks for the same
		// key.
		String me = VojoPrefs.getUserId(app());
		Intent unregistered = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "YOUR_GCM_SENDER_ID");
		// The intent is sent explicitly to the intent service, so it arrives as a registration
		// callback carrying the unregistered extra.
		app().startService(unregistered.setClass(app(), GCMIntentService.class));
		waitFor("the push id dropped", () -> !pushIds().containsKey(me));
	}

	/** The push ids the stand-in server stores, by user id. */
	private static Map<?, ?> pushIds() {
		try {
			// The map is read by reflection because the server object exposes no accessor for it;
			// any reflective failure becomes an AssertionError, so the test fails rather than
			// throwing a checked exception.
			Field f = server.getClass().getDeclaredField("pushIds");
			f.setAccessible(true);
			synchronized (server) {
				// The map is copied while holding the server's monitor, so callers read a snapshot
				// and not a map that later changes made under the same lock could alter.
				return new java.util.HashMap<Object, Object>((Map<?, ?>) f.get(server));
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
