/*
 * Defines the fixed set of drawer menu entries as static constants. Each holds an icon resource, a
 * name string resource, a fragment tag, a badge count and a separator flag that DrawerAdapter
 * reads when drawing rows. execute is the action taken when an entry is chosen: it records the
 * entry in the shared static selected, then either brings back the fragment registered under the
 * entry's tag through VojoActivity.showFragment or adds a new one to the given container. It
 * finally broadcasts a menu change. PROFILE picks a profile or login fragment by registration
 * state, and EMAIL composes an email instead of showing a fragment.
 */
package es.valridor.vojo.ui.drawer;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.ui.config.ConfigFragment;
import es.valridor.vojo.ui.explore.ExploreFragment;
import es.valridor.vojo.ui.login.LoginFragment;
import es.valridor.vojo.ui.messages.ConversationListFragment;
import es.valridor.vojo.ui.profile.ProfileFragment;
import es.valridor.vojo.ui.promos.PromosListFragment;
import es.valridor.vojo.ui.tracker.TrackerStageFragment;
import es.valridor.vojo.ui.way.WayListFragment;
import es.valridor.vojo.ui.way.stage.RouteListTripFragment;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

public class Draweritem {

	public int drawable;
	public int nameResource;
	public String tag;
	/**
	 * DrawerAdapter shows the badge only when it is above 0; every constant here starts at 0.
	 */
	public int badge;
	public boolean separator = false;

	/**
	 * Cached label text, filled on the first getName call.
	 */
	private String name;

	/**
	 * Shared across the app: written by execute and compared by reference in DrawerAdapter to
	 * highlight a row; null until an entry is first executed.
	 */
	public static Draweritem selected = null;

	/**
	 * Private, so the constants below are the only instances.
	 */
	private Draweritem(int drawableActive, int name, String tag, int badge, boolean separator) {
		this.drawable = drawableActive;
		this.nameResource = name;
		this.tag = tag;
		this.name = null;
		this.badge = badge;
		this.separator = separator;
	}

	private Draweritem(int drawableActive, int name, String tag) {
		this(drawableActive, name, tag, 0, false);
	}

	private Draweritem(int drawableActive, int name, String tag, boolean separator) {
		this(drawableActive, name, tag, 0, separator);
	}

	public String getName(Context c) {
		// The string is resolved once with the first Context passed in, and that same String is
		// returned on later calls.
		if (name == null) {
			name = c.getString(nameResource);
		}

		return name;
	}

	public static final Draweritem PROFILE = new Draweritem(
			0,
			0,
			"mprofile"
	);

	public static final Draweritem WAYS = new Draweritem(
			R.drawable.menu_way_active,
			R.string.menu_ways,
			"mways"
	);

	public static final Draweritem ROUTE = new Draweritem(
			R.drawable.menu_map_active,
			R.string.menu_route,
			"mroute"
	);

	/**
	 * One of three entries, with PROMOS and CONVERSATION, constructed with the separator flag set.
	 */
	public static final Draweritem TRACKER = new Draweritem(
			R.drawable.menu_tracker_active,
			R.string.menu_tracker,
			"mtracker",
			true
	);

	public static final Draweritem EXPLORE = new Draweritem(
			R.drawable.menu_explore_active,
			R.string.menu_explore,
			"mexplore"
	);

	public static final Draweritem PROMOS = new Draweritem(
			R.drawable.menu_promos_active,
			R.string.menu_promos,
			"mpromos",
			true
	);

	public static final Draweritem CONVERSATION = new Draweritem(
			R.drawable.menu_conversation_active,
			R.string.menu_conversations,
			"mconversation",
			true
	);

	public static final Draweritem CONFIGURATION = new Draweritem(
			R.drawable.menu_configuration_active,
			R.string.menu_configuration,
			"mconfig"
	);

	/**
	 * Empty tag, since the EMAIL branch of execute never looks up a fragment by tag.
	 */
	public static final Draweritem EMAIL = new Draweritem(
			R.drawable.menu_error_active,
			R.string.menu_email,
			""
	);

	/**
	 * Same as the four-argument execute with force set to false.
	 */
	public final void execute(Activity a, FragmentManager fm, int container) {
		execute(a, fm, container, false);
	}

	public final void execute(Activity a, FragmentManager fm, int container, boolean force) {
		// Set before branching, so any entry, EMAIL included, becomes the selected one.
		selected = this;

		if (this == PROFILE) {
			if (VojoApp.isRegistered()) {

				// force is read only in the PROFILE branches; when true, a new fragment is added
				// even if one under the same tag could be shown, and otherwise one is added only
				// when showFragment returns false.
				if (force || !VojoActivity.showFragment(fm, tag, ProfileFragment.class)) {
					final ProfileFragment f = ProfileFragment.instance();
					// The profile shown is the current user's, identified by the id stored in
					// VojoPrefs.
					f.initialize(a, VojoPrefs.getUserId(a));
					VojoActivity.addFragment(fm, container, f, tag);
				}
			}
			else {
				// The login fragment is added under the same "mprofile" tag as the profile
				// fragment.
				if (force || !VojoActivity.showFragment(fm, tag)) {
					final LoginFragment f = LoginFragment.instance();
					VojoActivity.addFragment(fm, container, f, tag);
				}
			}
		}
		else if (this == WAYS) {

			if (!VojoActivity.showFragment(fm, tag, WayListFragment.class)) {
				final WayListFragment f = WayListFragment.instance();
				VojoActivity.addFragment(fm, container, f, tag);
			}
		}
		else if (this == ROUTE) {

			if (!VojoActivity.showFragment(fm, tag, RouteListTripFragment.class)) {
				final RouteListTripFragment f = (RouteListTripFragment) RouteListTripFragment.instance();
				VojoActivity.addFragment(fm, container, f, tag);
			}
		}
		else if (this == TRACKER) {

			if (!VojoActivity.showFragment(fm, tag, TrackerStageFragment.class)) {
				final TrackerStageFragment f = (TrackerStageFragment) TrackerStageFragment.instance();
				VojoActivity.addFragment(fm, container, f, tag);
			}
		}
		else if (this == EXPLORE) {
			if (!VojoActivity.showFragment(fm, tag, ExploreFragment.class)) {
				final ExploreFragment f = ExploreFragment.instance();
				VojoActivity.addFragment(fm, container, f, tag);
			}
		}
		else if (this == CONVERSATION) {
			if (!VojoActivity.showFragment(fm, tag, ConversationListFragment.class)) {
				final ConversationListFragment f = (ConversationListFragment) ConversationListFragment.instance();
				VojoActivity.addFragment(fm, container, f, tag);
			}
		}
		else if (this == PROMOS) {
			if (!VojoActivity.showFragment(fm, tag, PromosListFragment.class)) {
				final PromosListFragment f = (PromosListFragment) PromosListFragment.instance();
				VojoActivity.addFragment(fm, container, f, tag);
			}
		}
		else if (this == CONFIGURATION) {
			if (!VojoActivity.showFragment(fm, tag)) {
				final ConfigFragment f = ConfigFragment.instance();
				VojoActivity.addFragment(fm, container, f, tag);
			}
		}
		else if (this == EMAIL) {
			final String subject = a.getString(R.string.menu_error_email_to);
			final String text = a.getString(R.string.menu_error_email_subject);
			VojoUIUtils.email(a, subject, text);
		}

		// Runs after every branch, including EMAIL.
		VojoApp.broadcastMenuChange(a);
	}
}
