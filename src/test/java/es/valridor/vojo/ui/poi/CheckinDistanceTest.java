/*
 * Checks the distance rule that is applied before a check-in. CheckinMessageActivity.openActivity
 * starts the check-in screen only within one kilometre of the point; otherwise it shows a
 * FeedbackDialog, whose subtitle changes when GPS is off. Each call is followed by
 * getNextStartedActivity, which also consumes the started intent so that the next call is checked
 * on its own.
 */
package es.valridor.vojo.ui.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojoapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CheckinDistanceTest extends AppTest {

	@Test
	public void checkinIsRefusedFartherThanOneKilometreFromThePoi() {
		MainActivity a = open(MainActivity.class);
		// drops the tutorial a first start opens
		shadowOf(a).getNextStartedActivity();
		// Monte do Gozo monument, 42.8872 -8.4965; 0.009 degrees of latitude are 1 km
		PointOfInterest poi = PointOfInterest.find("000000000000000000000015");

		// 0.0099 degrees north is about 1.1 km at 0.009 degrees per km, just outside the limit.
		locate(42.8872 + 0.0099, -8.4965);
		CheckinMessageActivity.openActivity(a, 102, poi);
		// Null means no screen was started; the refusal is shown as a dialog instead.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(app().getString(R.string.feedback_checking_too_far_distance_title), ((FeedbackDialog) ShadowDialog.getLatestDialog()).title);

		// The same position with the GPS provider disabled must give the dialog the GPS subtitle.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		CheckinMessageActivity.openActivity(a, 102, poi);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(app().getString(R.string.feedback_checking_too_far_gps_subtitle), ((FeedbackDialog) ShadowDialog.getLatestDialog()).subtitle);

		// 0.0081 degrees is about 0.9 km, just inside the limit.
		locate(42.8872 + 0.0081, -8.4965);
		CheckinMessageActivity.openActivity(a, 102, poi);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(CheckinMessageActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("000000000000000000000015", i.getStringExtra("extra.poi_id"));
		// The user's latitude is passed on to the check-in screen as an extra and is compared with
		// a small tolerance because it is a double.
		assertEquals(42.8872 + 0.0081, i.getDoubleExtra("extra.user_lat", 0), 1e-9);
	}
}
