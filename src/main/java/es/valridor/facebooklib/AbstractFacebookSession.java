package es.valridor.facebooklib;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Si se necesita atender los inicios de sesiones puede registrar un
 * ISessionCallBack con registerCallback().
 * 
 * Atiende automaticamente los callback de la sesion activa de Facebook y los
 * reenvia a los ISessionCallback registrados.
 */
public abstract class AbstractFacebookSession implements Session.StatusCallback {

	public static interface ISessionCallback {

		void onException(Exception exception);

		void onSessionOpened(Session session);

		void onSessionState(SessionState state);

		void onSessionNotOpened(SessionState state);

	}

	/**
	 * Listeners may register or unregister from inside a callback: each notification iterates a
	 * snapshot of this list.
	 */
	private List<ISessionCallback> listeners = new CopyOnWriteArrayList<ISessionCallback>();

	/**
	 * @param current
	 *            the activity from which the login is started
	 * @param permissions
	 *            a list of all the permissions that this application will need
	 * @return the active session
	 */
	public Session attemptLogin(Activity current, List<String> permissions) {
		// Opens with user interaction only when no session is open or opening; otherwise it
		// reopens silently so that a login already in progress is not started twice.
		if (!isLoggedIn() && !isLoggingIn()) {
			// Intentar abrir la sesion con interaccion del usuario.
			return Session.openActiveSession(current, true, permissions, this);
		} else {

			// Intentar obtener la sesion sin interactuar con el usuario.
			return Session.openActiveSession(current, false, permissions, this);

		}
	}

	/**
	 * Try to login in offline mode
	 * 
	 * @param current
	 *            the current activity
	 * @return the active session
	 */
	public Session attemptOfflineLogin(Activity current) {
		// Try to open the session with no user interaction
		return Session.openActiveSession(current, false, this);
	}

	/**
	 * Checks if it is already establishing the session.
	 */
	public boolean isLoggingIn() {
		// With no active session at all, this returns false instead of throwing.
		return Session.getActiveSession() != null && Session.getActiveSession().getState() == SessionState.OPENING;
	}

	/**
	 * Checks if it is already logged in Facebook (using this app)
	 */
	public boolean isLoggedIn() {
		return Session.getActiveSession() != null && Session.getActiveSession().isOpened();
	}

	/**
	 * Registers an {@link ISessionCallback} to be notified of session changes.
	 * 
	 * @param c
	 */
	public void registerCallback(ISessionCallback c) {
		// Duplicates are ignored, so a listener registered twice is still notified once per event.
		if (!listeners.contains(c))
			listeners.add(c);
	}

	/**
	 * Unregister the specified ISessionCallBack c
	 * 
	 * @param c
	 */
	public void unregisterCallback(ISessionCallback c) {
		// Removing a callback that was never registered does nothing.
		listeners.remove(c);
	}

	/**
	 * @return Facebook's active session
	 */
	public Session getSession() {
		return Session.getActiveSession();
	}

	private void notifyOnException(Exception exception) {

		for (ISessionCallback eachListener : listeners) {
			eachListener.onException(exception);
		}

	}

	private void notifyOnNotLoggedIn(SessionState state) {

		for (ISessionCallback eachListener : listeners) {
			eachListener.onSessionNotOpened(state);
		}

	}

	private void notifyOnLoggedIn(Session session) {
		for (ISessionCallback eachListener : listeners) {
			eachListener.onSessionOpened(session);
		}
	}

	private void notifyOnChangeStatus(SessionState state) {
		for (ISessionCallback eachListener : listeners) {
			eachListener.onSessionState(state);
		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Every state change reaches onSessionState first, then at most one of the more specific
		// callbacks.
		notifyOnChangeStatus(state);
		if (state == SessionState.OPENED) {
			notifyOnLoggedIn(session);
		} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
			notifyOnNotLoggedIn(state);
		} else {
			// An exception is forwarded only while OPENING, and OPENING without an exception gets
			// only onSessionState. Any other state, such as a closed one, goes to
			// onSessionNotOpened.
			if (state == SessionState.OPENING) {
				if (exception != null) {
					notifyOnException(exception);
				}
			} else {
				notifyOnNotLoggedIn(state);
			}
		}

	}

}
