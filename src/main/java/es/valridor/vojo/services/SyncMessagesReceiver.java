/*
 * Receiver that downloads messages for registered users. If the intent carries a comma-separated
 * id list under EXTRA_MESSAGE_LIST, only those messages are fetched; otherwise the full list is.
 * Both paths hold a partial wake lock until the request's onAfterRequest runs. Both pass results
 * to processMessages, which broadcasts them, updates the unread count and drawer badge, and posts
 * a notification.
 */
package es.valridor.vojo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.TLog;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.model.Message;
import es.valridor.vojo.requests.LocationMessagesRequest;
import es.valridor.vojo.requests.MessagesListRequest;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojoapp.VojoApp;

import java.util.List;

public class SyncMessagesReceiver extends BroadcastReceiver {
	public static final String EXTRA_MESSAGE_LIST = "extra.messagelist";

	private static final String TAG = SyncMessagesReceiver.class
			.getName();
	private PowerManager.WakeLock wl;

	@Override
	public void onReceive(Context context, Intent intent) {
		// never download messages if user is not registered.
		if (!VojoApp.isRegistered()) {
			return;
		}
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());

		String messages = intent.getStringExtra(EXTRA_MESSAGE_LIST);
		// A null or empty extra falls back to the full download.
		if (TextUtils.isEmpty(messages)) {
			downloadMessages(context);
		} else {
			downloadMessages(context, messages);
		}
	}

	private void downloadMessages(final Context c, String _messages) {
		// Example: "a,b" gives two ids. A lone "," gives an empty array, so no lock is taken and
		// no request is made.
		String[] messages = _messages.split(",");
		if (messages != null && messages.length != 0) {
			wl.acquire();
			new LocationMessagesRequest(c, messages) {

				@Override
				protected void onAfterRequest() {
					wl.release();
				}

				@Override
				public void onFailedLocationMessagesRequest(
						RequestResult _result) {		
				}

				@Override
				public void onSuccessfulLocationMessagesRequest(
						List<Message> _list) {	
					processMessages(c, _list);
				}
			}.execute(false);
		}
	}
	

	private void downloadMessages(final Context c) {
		wl.acquire();

		try {
			new MessagesListRequest(c) {

				@Override
				protected void onAfterRequest() {
					wl.release();
				}

				@Override
				public void onFailedGetMessagesRequest(RequestResult _result) {
				
				}

				@Override
				public void onSuccessfulGetMessagesRequest(List<Message> _list) {	
					processMessages(c, _list);
				}
			}.execute(false);
		} catch (NoUserIdException e) {
			// Without a registered user the request is never built, so the lock is released here
			// instead.
			wl.release();
			TLog.e(TAG, "User not found when downloadOffers");
		}
	}
	

	private void processMessages(Context c,
			List<Message> _list) {
		if (_list.size() > 0) {
			// Lists with zero unread messages change neither the stored count, the badge nor the
			// notifications.
			int unread = Message.broadcast(c, _list.toArray(Message.EMPTY_ARRAY));
			if (unread > 0) {
				// The value returned by VojoPrefs.addUnreadMessage, narrowed to int, becomes the
				// badge on the conversation drawer item.
				unread = (int) VojoPrefs.addUnreadMessage(c, unread);
				Draweritem.CONVERSATION.badge = unread;
				VojoApp.broadcastMenuChange(c);
				VojoUIUtils.generateMessageNotification(c);
			}
		}
	}
}
