/*
 * Checks that the drawer's email entry starts a chooser wrapping a SENDTO intent, whose mailto
 * data is the report address followed by ?subject= and the subject, both taken from string
 * resources.
 */
package es.valridor.vojo.ui.drawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojoapp.R;

import org.junit.Test;

public class EmailReportTest extends AppTest {

	@Test
	public void theDrawerMailsAProblemReport() {
		MainActivity main = open(MainActivity.class);
		// Clears activities started while the main screen opened, so the next one is the chooser.
		shadowOf(main).clearNextStartedActivities();
		drawer(main, Draweritem.EMAIL);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(main.getString(R.string.menu_error_email_to) + "?subject=" + main.getString(R.string.menu_error_email_subject),
				mail.getData().getSchemeSpecificPart());
	}
}
