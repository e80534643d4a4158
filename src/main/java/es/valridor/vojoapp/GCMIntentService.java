/*
 * Receives push messages through the GCM base service and turns each one into a UI, sync or
 * location action chosen by its "action" extra. The registration callbacks hand the registration
 * id to ServerUtilities. onMessage forwards the delivery intent to onReceive, which logs every
 * extra and then branches. Toasts and popups are shown directly, web popups and alerts become
 * status-bar notifications that open MainActivity, and intent pushes launch an activity. Sync,
 * friend and geomessage pushes broadcast to SyncMessagesReceiver, location requests send the
 * current position, and offers are saved and counted as unread. The static counter is shared by
 * every message this process handles.
 */
package es.valridor.vojoapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

import es.valridor.lib.util.TLog;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.notification.ServerUtilities;
import es.valridor.vojo.services.SyncMessagesReceiver;
import es.valridor.vojo.ui.drawer.Draweritem;

import java.util.Set;

public class GCMIntentService extends GCMBaseIntentService {

	private final static String TAG = "PUSH.GCMIntentService";
	
	/**
	 * Base for web-popup notification ids; the id actually used is this value plus the running
	 * counter.
	 */
	private static final int ACTION_NOTIFICATION_ID = 20;

	/**
	 * Static, so it keeps growing across all pushes in the process and restarts at 1 only with a
	 * new process. Example: the first web popup raises it to 2 and uses id 22, the next uses 23,
	 * so later notifications do not replace earlier ones.
	 */
	private static int counter = 1;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		TLog.i(TAG, "Device registered: regId = " + registrationId);
		// Passes the new id to the server helper first, then starts its asynchronous registration
		// with the same context.
		ServerUtilities.register(context, registrationId);
		ServerUtilities.asyncRegister(context);
	}

	/**
	 * Method called on device unregistered
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		TLog.i(TAG, "Device unregistered");
		displayMessage(context, "R.string.gcm_unregistered");
		ServerUtilities.unregister(context, registrationId);
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		TLog.i(TAG, "Received message. Extras: " + intent.getExtras());
		String message = "R.string.gcm_message";
		displayMessage(context, message);
		// The GCM delivery intent goes straight to the action dispatcher below, so every push type
		// is handled there.
		onReceive(context, intent);
	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		TLog.i(TAG, "Received deleted messages notification");
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		TLog.i(TAG, "Received error: " + errorId);
		displayMessage(context, "R.string.gcm_error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		TLog.i(TAG, "Received recoverable error: " + errorId);
		displayMessage(context, "R.string.gcm_recoverable_error: " + errorId);
		// The retry decision is left to the base class.
		return super.onRecoverableError(context, errorId);
	}

	private void displayMessage(Context context, String message) {
	}
	
    /**
     * Dispatches on the "action" extra. A push with no extras does nothing, and a missing or
     * unrecognised action only logs a warning.
     */
    public void onReceive(Context context, Intent intent) {
    	TLog.i(TAG, "onReceive");
		Bundle extras = intent.getExtras();
		if (extras != null) {
			printBundle(extras);
			String action = extras.getString("action");
			if ("INFO".equals(action)) {
				TLog.i(TAG, "info");
				String what = extras.getString("what");
				handleInfo(context, what, extras);
			} else if ("TOAST".equals(action)) {
				TLog.i(TAG, "toast");
				String msg = extras.getString("message");
				Toast.makeText(context,
						msg, Toast.LENGTH_LONG).show();
			} else if ("POPUP".equals(action)) {
				TLog.i(TAG, "popup");
				String msg = extras.getString("alert");
				String title = extras.getString("title");
				String msgId = null;
				try {
					msgId = extras.getString("messageId");
				} catch(Throwable e) {}
				// A popup without a title falls back to the fixed "INFO" title.
				if (title == null)
					title = "INFO";
				VojoUIUtils.showWebPopup(context, title, msg, "", null, null);
			} else if ("WEB_POPUP".equals(action) || "ALERT".equals(action)) {
				TLog.i(TAG, "web popup");
				boolean next = true;
				String category = extras.getString("category");
				// With no category the alert is always shown. A non-numeric category falls back to
				// 0, and the user's preference for that category then decides whether to show it.
				if (!TextUtils.isEmpty(category)) {
					int cat = 0;
					try {
						cat = Integer.parseInt(category);
					} catch (Exception e) {}
					next = VojoPrefs.isAlertActive(context, cat);
				}
				if (next) {
					String title = extras.getString("title");
					String subtitle = extras.getString("alert");
					if (TextUtils.isEmpty(title))
						title = context.getString(R.string.notification_push_title);
					if (TextUtils.isEmpty(subtitle))
						subtitle = context.getString(R.string.notification_push_subtitle);
					// The notification carries the push fragment class plus the title, the text,
					// the message id and both URLs, copied unchanged from the push, to
					// MainActivity.
					Intent intent2 = new Intent(context, MainActivity.class);
					intent2.putExtra("ex.fragment_class", MainActivity.FRAGMENT_CLASS_PUSH);
					intent2.putExtra("title", title);
					intent2.putExtra("msg", subtitle);
					intent2.putExtra("messageId", extras.getString("messageId"));
					intent2.putExtra("webUrl", extras.getString("url"));
					intent2.putExtra("contUrl", extras.getString("continue"));
					// Incremented before use, so each notification gets a fresh id.
					counter++;
		            VojoUIUtils.generateNotification(context, title, subtitle, R.drawable.notification_logo_push, 0, ACTION_NOTIFICATION_ID + counter, intent2);
				}
			} else if ("NOTIFICATION".equals(action)) {
				TLog.i(TAG, "notification");
				String msg = extras.getString("message");
				String title = extras.getString("title");
				if (TextUtils.isEmpty(title))
					title = "VOJO";
				VojoUIUtils.showWebPopup(context, title, msg, "", null, null);
			} else if ("INTENT".equals(action)) {
				TLog.i(TAG, "intent");
				Intent newIntent = null;
				String intent_action = extras.getString("intent_action");
				String intent_data = extras.getString("intent_uri");
				// Builds the intent in priority order: an action with a URI, then an action alone,
				// then a class name. A class that cannot be loaded leaves newIntent null, so
				// nothing is started.
				if ((null != intent_action) && (null != intent_data)) {
					Uri uri = Uri.parse(intent_data);
					newIntent = new Intent(intent_action, uri);
				} else if (null != intent_action) {
					newIntent = new Intent(intent_action);
				} else {
					String intent_class = extras.getString("intent_class");
					if (null != intent_class) {
						try {
							Class<?> activityClass = Class.forName(intent_class);
							newIntent = new Intent(context, activityClass);
						} catch (Throwable e) {}
					}
				}
				if (null != newIntent) {
					// FLAG_ACTIVITY_NEW_TASK is required because the context here is a service,
					// not an activity.
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(newIntent);
				}
			} else if ("SYNC_MESSAGES".equals(action)) {
				TLog.i(TAG, "SYNC_MESSAGES");
				Intent syncMessagesIt = new Intent(context, SyncMessagesReceiver.class);
				context.sendBroadcast(syncMessagesIt);
			} else if ("NEW_FRIEND".equals(action)) {
				TLog.i(TAG, "NEW_FRIEND");
				String userId = extras.getString("friendId");
				String serializedFriend = extras.getString("friend");
				
				//Show a notification in the android bar
				VojoUIUtils.generateFriendNotification(context, userId, serializedFriend);
				
				// After the friend notification, a message sync is also triggered, the same as for
				// SYNC_MESSAGES.
				Intent syncMessagesIt = new Intent(context, SyncMessagesReceiver.class);
				context.sendBroadcast(syncMessagesIt);

			} else if ("GEOMESSAGE".equals(action)) {
				TLog.i(TAG, "GEOMESSAGE");
				String messages = extras.getString("messages");
				Intent newMessageIt = new Intent(context, SyncMessagesReceiver.class);
				// The raw messages string is passed on under "extra.messagelist" without being
				// parsed here.
				newMessageIt.putExtra("extra.messagelist", messages);
				context.sendBroadcast(newMessageIt);
			} else if ("GETLOCATION".equals(action)) {
				TLog.i(TAG, "geolocation");
				// Passing null makes sendCurrentLocation fall back to the stored fixed location.
				VojoApp.sendCurrentLocation(context, null);
			} else if ("_OFFER".equals(action)) {
				Promo p = new Promo(extras);
				// The notification, unread counter, badge and menu reload happen only if the offer
				// was saved.
				if (p.save(context)) {
					//Show a notification in the android bar
					VojoUIUtils.generateOfferNotification(context, p.title, p.text);
					int unreadPromos = (int) VojoPrefs.addUnreadPromos(context, 1);
					// The badge is set before the broadcast so the drawer shows the new unread
					// count when it reloads.
					Draweritem.PROMOS.badge = unreadPromos; 
		            VojoApp.broadcastMenuChange(getApplicationContext());
				}
			}  else {
				TLog.w(TAG, "Unknown PUSH " + action);
			}
		}
	}

    public static void handleInfo(Context context, String what, Bundle extras) {
	}

    /**
     * Values are read with getString, so entries that are not strings are logged as null.
     */
    private void printBundle(Bundle data) {
		if (!data.isEmpty()) {
			Set<String> keys = data.keySet();
			for (String key : keys) {
				TLog.d(TAG, key + " : " + data.getString(key));
			}
		} else {
			TLog.d(TAG, "Bundle is empty...");
		}

	}
}
