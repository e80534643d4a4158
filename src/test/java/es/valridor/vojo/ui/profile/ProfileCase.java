package es.valridor.vojo.ui.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojoapp.R;

/** Steps shared by the profile tests: a profile opened as the app opens it, and its stats tiles. */
public abstract class ProfileCase extends AppTest {

	/** Seeded users (stubs/server/seed.json). */
	protected static final String MARTIN = "550000000000000000000002";
	protected static final String CARMEN = "550000000000000000000003";
	protected static final String ANA = "550000000000000000000004";

	/** Tiles of the stats grid, in the order ProfileFragment adds them. */
	protected static final int TRAVEL = 0, TRACKER = 1, PHOTOS = 2, FRIENDS = 3;

	/** My profile: MainActivity's default screen once logged in. */
	protected static ProfileFragment myProfile() {
		MainActivity a = open(MainActivity.class);
		settle();
		while (shadowOf(a).getNextStartedActivity() != null) {
			// what the start opened besides (tutorial...) is not under test
		}
		return (ProfileFragment) a.getSupportFragmentManager().findFragmentByTag("mprofile");
	}

	/** Another user's profile, opened from mine through ProfileActivity.openActivity. */
	protected static ProfileFragment profileOf(String userId) {
		Activity me = myProfile().getActivity();
		ProfileActivity.openActivity(me, userId);
		ProfileActivity a = (ProfileActivity) next(me);
		settle();
		return (ProfileFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment);
	}

	protected static GridView grid(ProfileFragment f) {
		return (GridView) f.getView().findViewById(R.id.horizontal_list);
	}

	protected static String tile(ProfileFragment f, int i) {
		return text(grid(f).getChildAt(i), R.id.boldText);
	}

	/** Taps a tile: it sends its request in the background. */
	protected static void tapTile(ProfileFragment f, int i) {
		grid(f).performItemClick(grid(f).getChildAt(i), i, i);
		step();
	}

	/** Taps a tile and opens the screen its request starts. */
	protected static Activity openTile(ProfileFragment f, int i) {
		tapTile(f, i);
		waitFor("the tile's screen", () -> shadowOf(f.getActivity()).peekNextStartedActivity() != null);
		return next(f.getActivity());
	}
}
