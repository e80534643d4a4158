/*
 * Makes sure the active Facebook session is open and holds every requested permission, and reports
 * the result to an IFacebookSessionListener. If it already does, the listener is told at once and
 * true is returned. Otherwise an interactive open starts, false is returned, and the result
 * arrives later through the status callback.
 */
package es.valridor.facebooklib;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

public class FacebookConfigurer {

	public static boolean ensurePermissions(final Activity activity, final List<String> permissions,
			final IFacebookSessionListener callback) {
		Session session = Session.getActiveSession();

		if (session == null || !session.isOpened() || !session.getPermissions().containsAll(permissions)) {
			Session.openActiveSession(activity, true, permissions, new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {

					if (exception != null) {
						exception.printStackTrace();
					}
					if (state.isOpened() && session.getPermissions().containsAll(permissions)) {
						callback.onSuccessfulPermissionRequest();
					} else {
						// OPENING is an in-between state, so no failure is reported while the
						// session is still opening.
						if (state != SessionState.OPENING) {
							callback.onUnsuccessfulPermissionRequest();
						}
					}
				}
			});
			return false;
		} else {
			callback.onSuccessfulPermissionRequest();
			return true;
		}
	}

}
