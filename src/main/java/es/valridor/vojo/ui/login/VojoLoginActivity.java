/*
 * Drives Facebook sign-in. A tap, or an automatic start requested through the launching intent,
 * opens or reuses a Facebook session; the session callbacks then fetch the user's Graph profile,
 * and LoginUserRequest sends that profile to the server. The activity registers itself as the
 * session callback in onCreate and unregisters in onDestroy. Success stores the user, registers
 * for push, reloads friends and finishes with RESULT_OK. Failures set RESULT_CANCELED and show an
 * error text or dialog.
 */
package es.valridor.vojo.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import es.valridor.facebooklib.AbstractFacebookSession;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.User;
import es.valridor.vojo.notification.ServerUtilities;
import es.valridor.vojo.requests.LoginUserRequest;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import org.json.JSONObject;

public class VojoLoginActivity extends VojoActivity implements AbstractFacebookSession.ISessionCallback {

	/**
	 * Intent extra key read in onCreate; when it is true, login starts by itself on the first
	 * resume.
	 */
	private static final String EXTRA_AUTOSTART = "extra.autostart";
	private boolean autostart;
	private TextView callbackDescription;
	private View progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_2b);	
		callbackDescription = (TextView) findViewById(R.id.login_callback_description);
		progressBar = findViewById(R.id.progressBar);

		autostart = getIntent().getBooleanExtra(EXTRA_AUTOSTART, false);
		FacebookSession.getInstance().registerCallback(this);
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the call so that later resumes, such as returning from the
		// Facebook login screen, do not start a second login.
		if(autostart){
			autostart = false;
			clickOnLoginFacebook(null);
		}
	}

	@Override
	protected void setupActionBar(ActionBar ab) {
		ab.setTitle(R.string.title_activity_login);
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();

		FacebookSession.getInstance().unregisterCallback(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);	        
		// Hands the result to the active Facebook session so it can complete a login started by
		// attemptLogin; when no active session exists the call fails and the catch shows the
		// session error dialog.
		try {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		} catch (Exception e) {
			// Session doesn't exsists
			FeedbackDialog.error(this, R.string.alert_fb_error_session_not_opened, R.string.btn_continue, null);
		}				
	}

	/**
	 * Picks one of three paths. An already logged-in session only reloads friends. A registered
	 * app first tries to reopen a cached session without any UI and falls back to interactive
	 * login. An unregistered app goes straight to interactive login. The view argument is unused,
	 * so onResume can pass null.
	 */
	public void clickOnLoginFacebook(View v) {
		showProgress(true);
		if(FacebookSession.getInstance().isLoggedIn()){
			// Ya ha hecho login con facebook
			FacebookSession.getInstance().getFriends(this, 0, null); // recarga los amigos
		}else if (VojoApp.isRegistered()) {
			// la aplicación ya esta registrada pero el login con facebook no ha sido ejecutado
			Session s = FacebookSession.getInstance().attemptOfflineLogin(this);
			if (s != null && s.getState() == SessionState.OPENED) {
				// Ya habia comenzado la sesión de facebook con anterioridad
				FacebookSession.getInstance().getFriends(this, 0, null); // recarga los amigos
			} else {
				// hacemos el login de facebook, abriendo la cejilla
				FacebookSession.getInstance().attemptLogin(this, FacebookSession.permissions);
			}
		}else {
			// comienza el login con facebook
			FacebookSession.getInstance().attemptLogin(this, FacebookSession.permissions);
		}		
	}

	/**
	 * Requests the "me" profile asynchronously. When both user and response arrive, id, name,
	 * email and hometown name go to registerUser; a missing response or any extraction error shows
	 * the server error and goes through onException.
	 */
	protected void requestUserData(Session s) {
		Request.newMeRequest(s, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
				if(response != null && user != null){

					try {

						String facebookId = user.getId();
						String name = user.getName();
						String pemail = (String) user.getProperty("email");
						JSONObject hometown = (JSONObject) user.getProperty("hometown");

						// A profile with no email gets a fixed placeholder, while a missing
						// hometown leaves the city null.
						String email = pemail == null ? "empty@none.com" : pemail;
						String city = hometown == null ? null : hometown.optString("name");

						registerUser(facebookId, name, email, city);

					} catch (Exception e) {
						Toast.makeText(VojoLoginActivity.this, R.string.login_server_error, Toast.LENGTH_LONG).show();
						callbackDescription.setText(R.string.login_server_error);
						onException(e);
					}
				}else{
					Toast.makeText(VojoLoginActivity.this, R.string.login_server_error, Toast.LENGTH_LONG).show();
					callbackDescription.setText(R.string.login_server_error);
					onException(new RuntimeException("no facebook response"));
				}
			}

		}).executeAsync();

		// Runs right after the request is queued and before its callback, so the spinner stays up
		// while the profile loads.
		showProgress(true);
	}

	/**
	 * Logs the user in on the server with the facebook profile data
	 * @param facebookId
	 * @param nombre
	 * @param email
	 * @param city
	 */
	private void registerUser(String facebookId, String nombre, String email, String city) {
		showProgress(true);
		// The anonymous subclass turns the server's answer into effects on this activity;
		// onAfterRequest hides the spinner, and onFailedToLogin also marks the result cancelled.
		LoginUserRequest req = new LoginUserRequest(this, facebookId, nombre, email, city){

			@Override
			protected void onUserLoggedIn(User u) {
				VojoApp.saveUser(VojoLoginActivity.this.getContext(), u);
				// reseto la fecha de actualización de promociones
				VojoPrefs.saveLastPromoUpdate(VojoLoginActivity.this.getContext(), "0"); // para que al recibir el push, las traiga
				ServerUtilities.asyncRegister(VojoLoginActivity.this.getContext()); // put in system
				FacebookSession.getInstance().getFriends(VojoLoginActivity.this, 0, null);
				// Closing with RESULT_OK lets the caller that used openActivity continue.
				VojoLoginActivity.this.setResult(RESULT_OK);
				VojoLoginActivity.this.finish(); 
			}
			
			@Override
			protected void onFailedToLogin() {
				super.onFailedToLogin();
				Toast.makeText(VojoLoginActivity.this, R.string.login_server_error, Toast.LENGTH_LONG).show();
				VojoLoginActivity.this.callbackDescription.setText(R.string.login_server_error);
				VojoLoginActivity.this.showProgress(false);
				VojoLoginActivity.this.setResult(RESULT_CANCELED);
			}
			
			@Override
			protected void onAfterRequest() {
				super.onAfterRequest();
				VojoLoginActivity.this.showProgress(false);
			}
		};
		req.execute();
	}

	private void showProgress(boolean b) {
		progressBar.setVisibility(b ? View.VISIBLE : View.INVISIBLE);

	}

	/**
	 * Starts this screen for a result under the caller's requestCode, passes the autostart flag,
	 * and plays a slide-in transition.
	 */
	public static void openActivity(Activity activity, int requestCode, boolean autostart) {

		Intent i = new Intent(activity, VojoLoginActivity.class);
		i.putExtra(EXTRA_AUTOSTART, autostart);
		activity.startActivityForResult(i, requestCode);
		activity.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);

	}

	/// Interfaz ISessionCallback

	@Override
	public void onException(Exception exception) {
		// Any Facebook or profile failure marks the result cancelled and hides the spinner; a null
		// exception, as sent by onSessionNotOpened, is only logged.
		setResult(RESULT_CANCELED);
		showProgress(false);
		if(exception != null){
			exception.printStackTrace();
		}else{
			Log.e(TAG, "onException null");
		}


	}

	@Override
	public void onSessionOpened(Session s) {
		showProgress(true);
		// recogemos los datos de perfil
		requestUserData(s);
	}

	@Override
	public void onSessionNotOpened(SessionState state) {
		showProgress(false);
		onException(null);
		FeedbackDialog.error(this, R.string.alert_fb_error_session_not_opened, R.string.btn_continue, null);
	}

	@Override
	public void onSessionState(SessionState state) {
		// Only four states map to a status text; any other state leaves messageId at -1, and the
		// positive check then keeps the previous text.
		int messageId = -1;

		if(state == SessionState.CLOSED){
			messageId = R.string.login_state_closed;
		}else if(state == SessionState.OPENING){
			messageId = R.string.login_state_opening;
		}else if(state == SessionState.OPENED){
			messageId = R.string.login_state_opened;
		}else if(state == SessionState.CLOSED_LOGIN_FAILED){
			messageId = R.string.login_state_closed_login_failed;
		}

		if(messageId > 0){
			callbackDescription.setText(messageId);
		}
	}
}
