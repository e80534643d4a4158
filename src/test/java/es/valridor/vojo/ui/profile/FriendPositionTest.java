package es.valridor.vojo.ui.profile;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.mapsforge.VojoMapView;
import es.valridor.vojo.ui.messages.DialogMap;
import es.valridor.vojoapp.R;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendPositionTest extends ProfileCase {

	@Test
	public void showsAVisibleFriendOnAMapAndTellsWhenAPositionIsUnknown() {
		login();
		VojoPrefs.setUserVisible(app(), true);
		// the seed places Martín, visible, at 42.927,-8.1635
		profileOf(MARTIN).getView().findViewById(R.id.button_toolbar_showposition).performClick();
		waitFor("the map", () -> map() != null);
		VojoMapView view = (VojoMapView) map().findViewById(R.id.dmap);
		LatLong center = view.getModel().mapViewPosition.getCenter();
		assertEquals(42.927, center.latitude, 1e-6);
		assertEquals(-8.1635, center.longitude, 1e-6);
		assertEquals(15, view.getModel().mapViewPosition.getZoomLevel());

		// Carmen's position is stored hidden: the geo service answers 404
		profileOf(CARMEN).getView().findViewById(R.id.button_toolbar_showposition).performClick();
		waitFor("the toast", () -> ShadowToast.showedToast("This user's position is not known."));
	}

	private static Dialog map() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof DialogMap && d.isShowing()) return d;
		}
		return null;
	}
}
