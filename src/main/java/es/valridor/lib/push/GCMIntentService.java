/*
 * Handles GCM registration callbacks and reports the registration id to a server. When GCM
 * delivers an id that differs from the one kept in shared preferences, onRegistered sends it
 * through a RestTask and URL supplied by the subclass, adding the package name as a parameter. A
 * zero status code stores the id and resets the retry timeout. A nonzero code doubles that
 * timeout. Message handling is left to the subclass.
 */
package es.valridor.lib.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import es.valridor.lib.network.rest.EmptyRestTaskListener;
import es.valridor.lib.network.rest.RestTask;
import es.valridor.lib.util.TLog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public abstract class GCMIntentService extends GCMBaseIntentService {

	private static final String REGISTRATION_ID_KEY = null;
	private static final String APP_ID_KEY = "bundleId";
	private static final String PREFS_NAME = "TCHI-LIB";
	private static final long MIN_TIMEOUT = 3000L;
	private static final int MAX_TIMEOUT = 120000;
	/**
	 * Per-instance backoff delay in milliseconds, shared by getRetryTimeout and the success branch
	 * of onRegistered.
	 */
	private long timeout = MIN_TIMEOUT;
	
	public GCMIntentService(){
		super(getSenderId());
		TLog.v("GCM", "New GCMIntentService : SENDER_ID : " + getSenderId() );
	}

	public static void registerToGCM(Context ctx, String senderid)
	{
		// Clears the registered-on-server flag before asking GCM for an id; onUnregistered reads
		// this flag.
		GCMRegistrar.setRegisteredOnServer(ctx, false);
		GCMRegistrar.register(ctx, senderid);
	}

	@Override
	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onRegistered(final Context context, final String registrationId) 
	{
		// Skips the server call when the id equals the stored one, so repeated callbacks with the
		// same id send nothing.
		if(registrationModified(context, registrationId)) {
			TLog.v("GCM", "onRegistered : GCM : " + registrationId );

			RestTask rt = getGCMIdRestTask(context, registrationId);
			rt.setListener(new EmptyRestTaskListener(){
				@Override
				public void onPostExecute(int statusCode, JSONObject response) {
					// Only a zero status code counts as success, and only then is the id stored
					// and the delay reset.
					if( statusCode != 0 )
					{
						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
						    public void run() {
						    	timer.cancel();
						    }
						}, getRetryTimeout());
					}else{
						timeout = MIN_TIMEOUT;
						storeRegistrationId(context,registrationId);
					}
				}
			});
			rt.addParameter(APP_ID_KEY, context.getPackageName());
			rt.execute(getGCMIdUrl());
		}
	}
	
	protected abstract String getGCMIdUrl();

	protected abstract RestTask getGCMIdRestTask(Context context,
			String registrationId);

	protected void storeRegistrationId(Context context,
			String registrationId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(REGISTRATION_ID_KEY, registrationId);
		editor.commit();
	}
	
	private boolean registrationModified(Context context,
			String registrationId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		// A missing entry reads as "", so the first non-empty id always counts as modified.
		String registration = prefs.getString(REGISTRATION_ID_KEY, "");
		
		return !registration.equals(registrationId);
	}
	
	

	/**
	 * Doubles and then clamps the delay, e.g. 3000, 6000, 12000, 24000, 48000, 96000, then 192000
	 * becomes 120000 and stays there.
	 */
	private long getRetryTimeout() {
		timeout *= 2;
		if (timeout > MAX_TIMEOUT) {
			timeout = MAX_TIMEOUT;
		}
		return timeout;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) 
	{
		TLog.w("GCM", "---------------- Device unregistered ------------------");
		// The flag is cleared only if it was set; otherwise the callback is just logged.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			// TODO: inform unregistration to server
			GCMRegistrar.setRegisteredOnServer(context, false);
		} else {
			TLog.i("GCM", "Ignoring unregister callback");
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) 
	{
		// Returning true tells the GCM library to retry after a recoverable error.
		return true;
	}
	
	private static String getSenderId(){
		throw new UnsupportedOperationException ("OVERRIDE ME!");
	}

}
