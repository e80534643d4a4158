/*
 * Broadcast receiver for the periodic sync that setAlarm schedules. Runs are throttled to one per
 * five minutes unless the intent carries "force". Each run takes a partial wake lock and downloads
 * promos, whose list is ignored. When that request finishes, it starts trip uploads and trip
 * deletions, then releases the lock. Each trip request marks its rows SYNC_DONE on success;
 * failures keep their flags, so the next run retries them.
 */
package es.valridor.vojo.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.TLog;
import es.valridor.vojo.VojoConfig;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.model.TrackSection;
import es.valridor.vojo.model.TripStage;
import es.valridor.vojo.requests.DeleteTripRequest;
import es.valridor.vojo.requests.NewTrackSectionRequest;
import es.valridor.vojo.requests.NewTripRequest;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.requests.PromoListRequest;
import es.valridor.vojoapp.VojoApp;

import java.util.List;

public class SyncDataReceiver extends BroadcastReceiver {
	private static final String TAG = SyncDataReceiver.class.getName();
	private static final int SYNC_REQUEST_CODE = 90009;
	/**
	 * Static, so the throttle holds across receiver instances within one process; starting at 0
	 * lets the first broadcast through.
	 */
	private static long lastSync = 0;

	private PowerManager.WakeLock wl;

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean force = false;
		if (intent != null) {
			force = intent.getBooleanExtra("force", false);
		}
		long now = System.currentTimeMillis();
		// Example: lastSync 1,000,000 and now 1,180,000 gives 180,000 ms, below 300,000, so the
		// broadcast is ignored unless forced.
		if (force || now - lastSync >= 5 * 60 * 1000) {// at least 5 mins between connections
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A new lock is created per accepted broadcast and stored in this instance, for the
			// request callbacks to release.
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			lastSync = now;
			downloadPromos(context);
		}
	}

	private void downloadPromos(final Context c) {
		// If the request constructor throws NoUserIdException, nothing runs and the catch releases
		// the lock. Otherwise onAfterRequest releases it once the promo request completes,
		// whatever its outcome.
		wl.acquire();
		try {
			new PromoListRequest(c) {
				@Override
				protected void onFailedPromosRefresh(RequestResult _result) {
					TLog.e(SyncDataReceiver.TAG, "HTTP Response is error: " + (_result == null ? "not connected" : _result.errorCode));
				}

				@Override
				protected void onSuccessfulPromosRefresh(List<Promo> _list) {
				}

				@Override
				protected void onAfterRequest() {
					// Uploads and deletions are only started here; they run asynchronously, and
					// the lock is released without waiting for them.
					uploadTrips(c);
					removeTrips(c);
					wl.release();
				}

			}.execute(false);
		} catch (NoUserIdException e) {
			e.printStackTrace();
			wl.release();
		}
	}

	private void uploadTrips(final Context c) {
		if (VojoApp.isRegistered()) {
			// Only trips flagged SYNC_UPLOAD are sent, one NewTripRequest per id, without dialogs.
			List<String> ids = TripStage.listTripIdWithSync(TripStage.SYNC_UPLOAD);
			if (ids != null && ids.size() != 0) {
				for (String s : ids) {
					try {
						new NewTripRequest(c, s) {
							@Override
							protected void onTripRequest(String _tripId) {
								TripStage.updateSyncByTripId(TripStage.SYNC_DONE, _tripId);
							}
		
							@Override
							protected void onFailedTripRequest(RequestResult _result) {
								TLog.w(SyncDataReceiver.TAG, "HTTP fail when uploading trip request." + _result);
							}
						}.execute(false);
					} catch (NoUserIdException e) {
					}
				}
			}
		}
	}

	private void uploadTracks(final Context c) {
		if (VojoApp.isRegistered()) {
			List<String> ids = TrackSection.listIdsWithSync(TrackSection.SYNC_UPLOAD);
			if (ids != null && ids.size() != 0) {
				for (String s : ids) {
					TrackSection ts = TrackSection.find(s);
					if (ts != null) {
						try {
							new NewTrackSectionRequest(c, ts) {
			
								@Override
								protected void onSuccess(TrackSection _ts) {
									_ts.updateState(TrackSection.SYNC_DONE);
								}
			
								@Override
								protected void onFail(RequestResult _result) {
									TLog.w(SyncDataReceiver.TAG, "HTTP fail when uploading track request." + _result);
								}
							}.execute(false);
						} catch (NoUserIdException e) {
						}
					} else {
						// The loop ends at the first id with no stored section, so the remaining
						// ids wait for a later call.
						break;
					}
				}
			}
		}
	}

	private void removeTrips(final Context c) {
		if (VojoApp.isRegistered()) {
			// A successful delete marks the trip SYNC_DONE.
			List<String> ids = TripStage.listTripIdForDeleting();
			if (ids != null) {
				for (String s : ids) {
					try {
						new DeleteTripRequest(c, s) {
							@Override
							protected void onSuccess(String trip, boolean deleted) {
								TripStage.updateSyncByTripId(TripStage.SYNC_DONE, trip);
							};
		
							@Override
							protected void onFailed(RequestResult _result) {
								TLog.w(SyncDataReceiver.TAG, "HTTP fail when deelting trip request." + _result);
							};
						}.execute(false);
					} catch (NoUserIdException e) {
					}
				}
			}
		}
	}

	/**
	 * The cancel runs on every call. A new repeating alarm is registered only when prefs say none
	 * was set up, or when force is true.
	 */
	public static void setAlarm(Context context, boolean force) {
		 unsetAlarm(context);
		 
		if ((!VojoPrefs.isSyncAlarmSetup(context)) || force) {
			Intent intent = new Intent(context, SyncDataReceiver.class);
			// FLAG_CANCEL_CURRENT replaces any pending intent already held under
			// SYNC_REQUEST_CODE.
			PendingIntent pi = PendingIntent.getBroadcast(context, SYNC_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// A trigger time of 0 on the elapsed-realtime clock is already past, so the first run
			// fires right away. Later runs are inexact, so the system may batch them, and they
			// wake the device.
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, VojoConfig.SYNC_UPDATE_TIME, pi);
			VojoPrefs.setSyncAlarmSetup(context, true);
		}
	}

	public static void unsetAlarm(Context context) {
		Intent intent = new Intent(context, SyncDataReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		try {
			// Failures while cancelling are logged and swallowed.
			am.cancel(pi);
		} catch (Throwable e) {
			TLog.e(TAG, "Error while unsetAlarm", e);
		}
	}

}
