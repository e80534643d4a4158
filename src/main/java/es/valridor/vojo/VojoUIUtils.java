/*
 * Gathers the app's shared UI helpers: an animated waiting dialog, toasts, popup-activity launches
 * (one can also play an alarm sound), share and email intents, and status-bar notifications. The
 * message, offer and friend helpers build an Intent for MainActivity and pass it through the
 * overloads into one private builder. That builder uses the notification type both as the
 * notification id and as the PendingIntent request code, so cancelNotification with the same type
 * removes it. A waiting dialog comes from showWaitingDialog, and the caller hands it back to
 * dismissWaitingDialog.
 */
package es.valridor.vojo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import es.valridor.lib.util.TLog;
import es.valridor.vojo.notification.PopupNotification;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojoapp.R;

public class VojoUIUtils {
	private static final String TAG = VojoUIUtils.class.getSimpleName();

	/**
	 * Each id also serves as the PendingIntent request code in generateNotification, so a new
	 * notification of the same type replaces the one on screen and updates its pending intent's
	 * extras.
	 */
	public static final int NOTIFICATION_NEW_FRIEND = 11;
	public static final int NOTIFICATION_NEW_DB = 12;
	public static final int NOTIFICATION_SYNC_MESSAGES = 13;
	public static final int NOTIFICATION_SYNC_OFFERS = 14;
	public static final int NOTIFICATION_NEW_PUSH = 20;

	/**
	 * Swaps the standard progress layout for a custom one whose image background is a frame
	 * animation. The animation is only assigned in onCreate, so it exists only after the dialog
	 * has been created.
	 */
	public static class MyCustomProgressDialog extends ProgressDialog {
		/**
		 * Wall-clock millis of the most recent show call; callers can read it to tell how long the
		 * dialog has been visible.
		 */
		public long when;
		private AnimationDrawable animation;

		public MyCustomProgressDialog(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.custom_waiting_dialog);

			ImageView mImageView = (ImageView) findViewById(R.id.animation);
			mImageView.setBackgroundResource(R.drawable.animation_progress);

			// Get the background, which has been compiled to an AnimationDrawable object.
			animation = (AnimationDrawable) mImageView.getBackground();
		}

		@Override
		public void show() {
			// On first show, super.show runs onCreate, which assigns animation, so start() below
			// never sees it unset.
			super.show();
			animation.start();
			when = System.currentTimeMillis();

		}

		@Override
		public void dismiss() {
			// The animation is stopped explicitly so its frames don't keep cycling once the window
			// is gone.
			super.dismiss();
			animation.stop();
		}

	}

	private static Handler handler;

	/**
	 * Builds a cancelable, indeterminate dialog with an empty title and message. The
	 * ColorDrawable(0) window background has zero alpha, so only the custom animated layout shows.
	 * The returned dialog is what dismissWaitingDialog expects.
	 */
	public static ProgressDialog showWaitingDialog(Context context) {
		if (handler == null) handler = new Handler();
		
		ProgressDialog pd = new MyCustomProgressDialog(context);

		pd.setTitle("");
		pd.setMessage("");
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setOnCancelListener(null);
		pd.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		// The dialog was just created, so isShowing is false and show always runs here.
		if (!pd.isShowing()) pd.show();
		
		return pd;
	}
	
	/**
	 * Accepts null, and only a dialog that is still showing gets hidden and dismissed, so a second
	 * call on the same dialog does nothing.
	 */
	public static void dismissWaitingDialog(ProgressDialog pd) {
		if (pd == null) return;
		if (pd == null) return;
		if (pd.isShowing()) {
			pd.hide();
			pd.dismiss();
		}
	}

	public static View getEmptyView(Context c) {
		RelativeLayout header = new RelativeLayout(c);
		header.setBackgroundResource(R.color.bgcolor_light);
		header.setPadding(0, 0, 0, 0);
		return null;
	}

	/**
	 * Resolves the string resource and delegates. Any failure, including an unknown resource id,
	 * is logged instead of thrown.
	 */
	public static void toast(Context c, int resource) {
		try {
			toast(c, c.getString(resource));
		}
		catch (Throwable e) {
			TLog.e(TAG, "Error while toast", e);
		}
	}

	public static void notConnected(Context c) {
		toast(c, R.string.alert_error_not_connected);
	}
	
	public static void userNotFound(Context c) {
		FeedbackDialog.error(c, R.string.alert_error_user_not_registered, R.string.btn_continue, null);
	}

	/**
	 * Exceptions from Toast, for example when called on a thread without a Looper, are logged
	 * rather than propagated.
	 */
	public static void toast(Context c, String message) {
		try {
			Toast.makeText(c, message, Toast.LENGTH_LONG).show();
		}
		catch (Throwable e) {
			TLog.e(TAG, "Error while toast", e);
		}
	}

	/**
	 * NEW_TASK lets this start from a non-activity context such as a service or receiver.
	 * NO_USER_ACTION keeps the foreground activity's onUserLeaveHint from firing.
	 */
	public static void showPopup(Context context, int icon, String msg, String title) {
		Intent i = new Intent(context, PopupNotification.class);
		i.putExtra("icon", icon);
		i.putExtra("msg", msg);
		i.putExtra("title", title);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		context.startActivity(i);
	}

	/**
	 * Starts the popup first. When withAlarm is set, it then plays the default notification sound
	 * once on the alarm stream, falling back to the default ringtone URI if there is none.
	 */
	public static void showWebPopup(Context context, String title, String msg, String msgId,
			String webUrl, String contUrl, boolean withAlarm) {
		Intent i = new Intent(context, PopupNotification.class);
		i.putExtra("msg", msg);
		i.putExtra("msgId", msgId);
		i.putExtra("webUrl", webUrl);
		i.putExtra("title", title);
		i.putExtra("contUrl", contUrl);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		context.startActivity(i);
		if (withAlarm) {
			MediaPlayer mMediaPlayer = null;
			try {
				Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				if (alert == null) {
					alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				}
				mMediaPlayer = new MediaPlayer();
				// No reference to the player outlives this method, so it releases itself when
				// playback ends.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mMediaPlayer.setDataSource(context, alert);
				final AudioManager audioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);

				// With alarm volume at zero nothing is played, and the player is released at once
				// because completion would never fire.
				if (audioManager.getStreamVolume(android.media.AudioManager.STREAM_ALARM) != 0) {
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					mMediaPlayer.setLooping(false);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}
				else {
					mMediaPlayer.release();
				}
			}
			catch (Throwable t) {
				// A failure anywhere in sound setup only releases the player; the popup has
				// already been started.
				if (mMediaPlayer != null) mMediaPlayer.release();
			}
		}
	}

	public static void showWebPopup(Context context, String title, String msg, String msgId,
			String webUrl, String contUrl) {
		showWebPopup(context, title, msg, msgId, webUrl, contUrl, false);
	}

	public static void showWebView(Context context, String title, String msg, String msgId,
			String webUrl, String contUrl) {
		// Opens the popup with an empty contUrl and no alarm.
		showWebPopup(context, title, msg, msgId, webUrl, "", false);
	}

	/**
	 * Sends plain text through ACTION_SEND, and the subject and text extras are added only when
	 * non-empty.
	 */
	public static void share(Context c, String subject, String text) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		if (!TextUtils.isEmpty(subject )) shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (!TextUtils.isEmpty(text)) shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		c.startActivity(shareIntent);
	}
	
	public static void email(Context c, String to , String subject) {
		Intent i = new Intent(Intent.ACTION_SENDTO);
	    String uriText = "mailto:" + Uri.encode(to) + 
	                  "?subject=" + Uri.encode(subject);
	                  
	    Uri uri = Uri.parse(uriText);      
	    i.setData(uri);
	    try {
	        c.startActivity(Intent.createChooser(i, c.getString(R.string.menu_error_email_chooser)));
	    } catch (ActivityNotFoundException ex) {
	        Toast.makeText(c,
	                    "There are no email clients installed.", 
	                    Toast.LENGTH_SHORT).show();
	    }
	}
	

	/**
	 * A logo of 0 selects the default logo, and -1 skips the large icon. An icon of 0 selects the
	 * default small icon. The caller's intent is modified: it gains an "nid" extra holding the
	 * notification type.
	 */
	private static void generateNotification(Context c, String title, String message,  int logo, int icon, int notificationType, Intent intent,
			boolean home) {
		int logoRes = (logo != 0) ? logo : R.drawable.logo_vojo_app;  // -1 to disable
		int smallIconRes = (icon != 0) ? icon : R.drawable.notification_icon_vojo;

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c)
				.setSmallIcon(smallIconRes)
				.setColor(c.getResources().getColor(R.color.orange))
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setWhen(System.currentTimeMillis())
				.setShowWhen(true);
		
		// With -1 the bitmap is never decoded, so no large icon is set.
		if (logoRes != -1) {
			Bitmap bmap = BitmapFactory.decodeResource(c.getResources(), logoRes);
			notificationBuilder.setLargeIcon(bmap);
		}	

        // The back stack is built from the given intent alone, and the pending intent created from
        // it fires that intent when the notification is tapped.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(c);

        // Adds the Intent that starts the Activity to the top of the stack
        intent.putExtra("nid", notificationType);
        stackBuilder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent with the same type
        // code, so a tap always delivers the latest intent's extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
            notificationType,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
        notificationBuilder.setContentIntent(resultPendingIntent);
		
		// Build the notification and issues it with notification manager.

		NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing the type as the id means a second notification of that type replaces the first
		// instead of stacking.
		mNotificationManager.notify(notificationType, notificationBuilder.build());
	}

	public static void generateNotification(Context c, String title, String message, int logo, int icon, int notificationType, Intent intent) {
		generateNotification(c, title, message, logo, icon, notificationType, intent, false);
	}

	/**
	 * Resolves both strings, then goes through the public string overload.
	 */
	public static void generateNotification(Context c, int titleResource, int messageResource, int logo, int icon, int notificationType, Intent intent) {
		generateNotification(c,  c.getString(titleResource), 
				c.getString(messageResource), logo, icon, notificationType, intent);
	}
	
	/**
	 * Opens MainActivity on the conversation fragment, with the default small icon (0) and a fixed
	 * title and body.
	 */
	public static void generateMessageNotification(Context c) {
		Intent intent = new Intent(c, MainActivity.class);
		intent.putExtra("ex.fragment_class", MainActivity.FRAGMENT_CLASS_CONVERSATION);
		generateNotification(c,  R.string.notification_message_title, 
				R.string.notification_db_subtitle, R.drawable.notification_logo_message, 0, NOTIFICATION_SYNC_MESSAGES, intent);
	}
	
	public static void generateOfferNotification(Context c, String title, String description) {
		Intent intent = new Intent(c, MainActivity.class);
		intent.putExtra("ex.fragment_class", MainActivity.FRAGMENT_CLASS_PROMO);
		generateNotification(c, title, description , R.drawable.notification_logo_promo, 0, NOTIFICATION_SYNC_OFFERS, intent);
	}	

	/**
	 * Opens the profile fragment with the friend's id as its parameter, and formats the name into
	 * the subtitle string.
	 */
	public static void generateFriendNotification(Context c, String id, String name) {
		Intent intent = new Intent(c, MainActivity.class);
		intent.putExtra("ex.fragment_class", MainActivity.FRAGMENT_CLASS_PROFILE);
		intent.putExtra("ex.fragment_param", id);
		
		String subtitle = c.getString(R.string.notification_new_friend_subtitle, name);
		generateNotification(c,  c.getString(R.string.notification_new_friend_title), 
				subtitle , R.drawable.notification_logo_friend, 0, NOTIFICATION_NEW_FRIEND, intent);
	}	
	
	/**
	 * Removes the notification posted under this type; nothing happens if none is showing.
	 */
	public static void cancelNotification(Context context, int notificationType) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationType);
	}
}
