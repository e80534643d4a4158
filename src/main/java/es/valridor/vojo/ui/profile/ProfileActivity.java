/*
 * Shows a user profile screen. It is opened through openActivity, which passes the user id as an
 * extra and only starts the screen after a registration check. onCreate just sets the layout.
 */
package es.valridor.vojo.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import es.valridor.vojo.VojoActivity;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

public class ProfileActivity extends VojoActivity {

	final static String EXTRA_USER_ID = "extra.userid";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);
	}

	@Override
	protected void setupActionBar(ActionBar ab) {
		ab.setTitle(R.string.title_activity_profile);
	}

	public static void openActivity(Context c, String friendId) {
		// When the registration check fails, nothing is started and no animation is applied.
		if (VojoApp.checkIfRegitered(c)) {
			Intent i = new Intent(c, ProfileActivity.class);
			i.putExtra(EXTRA_USER_ID, friendId);

			c.startActivity(i);

			// The slide transition can only be overridden on an Activity; any other Context starts
			// the screen with the default animation.
			if (c instanceof Activity) {
				((Activity) c).overridePendingTransition(
						R.anim.slide_in_rigth, R.anim.slide_none);
			}
		}
	}
}
