/*
 * Toggles the stored user's visibility by saving the last known location through the geo API with
 * the opposite flag, behind a waiting dialog. Only a successful reply stores the new flag and
 * broadcasts a menu change; an error shows a not-connected notice. In both cases the dialog is
 * dismissed and the Geocallback is told.
 */
package es.valridor.vojo.requests;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;

import es.valridor.lib.geolocalapi.GeoLocalClientCallback;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojoapp.VojoApp;

import org.json.JSONArray;

public class GeoRequestChangeVisibility {

	private ProgressDialog pd;
	
	public void execute(final Context context, final Geocallback gcallback) {
				
		// An unregistered user gets no request, no dialog and no callback.
		if (VojoApp.checkIfRegitered(context)) {
			// The dialog is created on first use and shown again on later calls to the same
			// instance.
			if (pd == null)
				pd = VojoUIUtils.showWaitingDialog(context);
			else
				pd.show();

			final boolean visible = VojoPrefs.isUserVisible(context);
			
			// Copying the last location means setting the time does not change
			// VojoApp.lastLocation itself.
			Location l = new Location(VojoApp.lastLocation);
			l.setTime(System.currentTimeMillis());
			
			VojoApp.getGeoApi().savePosition(	context, VojoPrefs.getUserId(context), l, !visible,
				new GeoLocalClientCallback.GeoLocalJSONArrayCallback() {
					
					@Override
					protected void handleResponse(JSONArray response) {
						// The preference flips only after the server accepts the change, so a
						// failure keeps the old visibility.
						VojoPrefs.setUserVisible(context, !visible);
						VojoUIUtils.dismissWaitingDialog(pd);
						VojoApp.broadcastMenuChange(context);
						gcallback.onSuccess();
					}
	
					@Override
					protected void handleError(Integer errorCode, String cause) {
						VojoUIUtils.notConnected(context);
						VojoUIUtils.dismissWaitingDialog(pd);
						gcallback.onError();
					}
				});
		}
	}
}
