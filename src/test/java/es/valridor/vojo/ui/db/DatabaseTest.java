/*
 * Checks the content database lifecycle. On first start the bundled content is installed with
 * version 1 and the BUNDLED date. Opening the main screen then finds newer content and posts
 * notification 12, whose intent leads to a download screen that back can leave until a download
 * starts. After the install, the stored version equals the database date. The second test stores
 * version 0, which makes the main screen start the download screen directly; back cannot leave
 * that screen, and a download whose md5 check fails leaves version and date unchanged.
 */
package es.valridor.vojo.ui.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.db.DatabaseHelper;
import es.valridor.vojo.model.Way;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojoapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DatabaseTest extends AppTest {

	/**
	 * This is the date of the bundled content as returned by DatabaseHelper.getDate().
	 */
	private static final long BUNDLED = 1420070400000L;

	@Test
	public void firstStartInstallsTheBundledContentAndANewerOneReplacesIt() {
		assertEquals(1, VojoPrefs.readVersion(app()));
		assertEquals(BUNDLED, DatabaseHelper.getDate());
		assertFalse(Way.listAll().isEmpty());

		open(MainActivity.class);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the new content notification", () -> shadowOf(nm).getNotification(12) != null);
		Notification n = shadowOf(nm).getNotification(12);
		// The notification's saved intent reopens the main screen, which starts the download
		// screen; next() takes that started activity.
		DatabaseNotification screen = (DatabaseNotification) next(open(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()));
		screen.onBackPressed();
		assertTrue("an optional update can be left", screen.isFinishing());
		// The screen is opened again because back finished the previous one.
		screen = (DatabaseNotification) next(open(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()));
		download(screen);
		screen.onBackPressed();
		// Back is refused while a download runs, so the screen stays open.
		assertFalse("a running download can't be left", screen.isFinishing());
		waitFor("the install", () -> VojoPrefs.readVersion(app()) != 1);

		assertTrue(DatabaseHelper.getDate() > BUNDLED);
		// The installed version is stored as the new content's date, so the two match.
		assertEquals(VojoPrefs.readVersion(app()), DatabaseHelper.getDate());
		assertFalse(Way.listAll().isEmpty());
		assertEquals(app().getString(R.string.new_database_download_ok), ((FeedbackDialog) ShadowDialog.getLatestDialog()).title);
	}

	@Test
	public void withNoVersionStoredTheDownloadOpensAtOnceAndABadMd5InstallsNothing() {
		// The tutorial is cancelled so that, on version 0, the main screen starts the download
		// screen.
		VojoPrefs.cancelTutorial(app());
		VojoPrefs.saveVersion(app(), 0);
		MainActivity main = open(MainActivity.class);
		waitFor("the download screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DatabaseNotification.class.getName(), intent.getComponent().getClassName());
		DatabaseNotification screen = open(DatabaseNotification.class, intent);
		screen.onBackPressed();
		assertFalse("the first download can't be left", screen.isFinishing());
		// Besides staying open, the screen explains the refusal in a toast.
		assertEquals(app().getString(R.string.alert_first_download_not_cancelable), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// The user-string extra is set on the same intent before a fresh screen is opened with it;
		// this test expects that download's md5 check to fail.
		intent.putExtra(DatabaseNotification.EXTRA_USER_STRING, "00000000000000000000000000000000");
		download(open(DatabaseNotification.class, intent));
		waitFor("the md5 check", () -> ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
		assertEquals(app().getString(R.string.new_database_download_bad_md5), ((FeedbackDialog) ShadowDialog.getLatestDialog()).title);
		// The failed check installs nothing, so version 0 and the bundled date remain.
		assertEquals(0, VojoPrefs.readVersion(app()));
		assertEquals(BUNDLED, DatabaseHelper.getDate());
	}

	/** Taps the screen's download button (its layout's onClick). */
	private static void download(DatabaseNotification screen) {
		((ViewGroup) screen.findViewById(R.id.feedback_title).getParent()).getChildAt(2).performClick();
	}
}
