/*
 * Base activity with action bar setup and static helpers that swap fragments inside a container by
 * tag. The helpers share two static fields across all activities. lastFragmentTag holds the tag
 * most recently shown or added, and backList maps a tag to fragments hidden by
 * replaceCurrentFragment, so back can restore them newest first. Showing or adding hides or
 * removes the currently visible VojoFragment. onDestroy drops this activity's fragments from
 * backList before releasing view drawables.
 */
package es.valridor.vojo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import es.valridor.vojoapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base activity class. Common behavior for all activities and fragment management.
 */
public abstract class VojoActivity extends ActionBarActivity{

	/**
	 * The title is kept so onResume can reapply it. titleUpdated marks an explicit setTitle, so
	 * onStart does not overwrite the title with the action bar's.
	 */
	private String title = null;
	private boolean titleUpdated = false;

	protected abstract void setupActionBar(ActionBar ab);

	public static String lastFragmentTag = null;
	/**
	 * Per-tag stack of hidden fragments, with the newest at index 0.
	 */
	private static Map<String, List<Fragment>> backList = new HashMap<String, List<Fragment>>();
	/**
	 * Log tag, set in onCreate to the subclass's simple name.
	 */
	protected String TAG = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = this.getClass().getSimpleName();
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);

		Drawable d = ResourcesCompat.getDrawable(getResources(), R.color.header_color, getTheme());
		getSupportActionBar().setBackgroundDrawable(d);
		getSupportActionBar().setIcon(R.drawable.ico_vojo_transparent);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		this.title = title.toString();

		getSupportActionBar().setTitle(title);
		titleUpdated = true;
	}	

	@Override
	protected void onResume() {
		super.onResume();

		getSupportActionBar().setTitle(title);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar ab = getSupportActionBar();
		setupActionBar(ab);
		if(!titleUpdated) {
			title = ab.getTitle() == null? "" : ab.getTitle().toString();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// The map is static and outlives this activity, so this activity's fragments are dropped
		// from it first.
		for (List<Fragment> backs : backList.values()) {
			for (Iterator<Fragment> it = backs.iterator(); it.hasNext();) {
				if (it.next().getActivity() == this) {
					it.remove();
				}
			}
		}
		super.onDestroy();
		View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		// Clearing background callbacks and child views releases the drawables' references to the
		// views.
		unbindDrawables(rootView);
		System.gc();
	}
	
	@Override
	public void onBackPressed() {
		// A fragment stacked under the current tag is restored first. Only otherwise does the
		// activity go back, sliding out to the right.
		boolean done = back(getSupportFragmentManager());
		if(!done) {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up finishes the activity unless it is the task root; a root falls through to the default
		// case because there is no break.
		case android.R.id.home:
			if (!isTaskRoot()) {
				finish();
				return true;
			}
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	protected Context getContext() {
		return this;
	}

	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// AdapterView children are left in place, because AdapterView does not support
		// removeAllViews.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Returns the last visible VojoFragment in the manager's list, or null when there is none or
	 * the list is null.
	 */
	private static Fragment _getVisible(FragmentManager fm) {
		Fragment fragment = null;
		List<Fragment> fragments = fm.getFragments();
		if (fragments == null) {
			return null;
		}
		for (Fragment f : fragments) {
			if (f != null && f.isVisible() && f instanceof VojoFragment) { 
				fragment = f;
			}
		}
		return fragment;
	}

	private static void _hideOrRemoveFragment(FragmentTransaction ft, Fragment lastFragment) {
		if(lastFragment == null) {
			return;
		}
		// A fragment whose tag still has stacked fragments is hidden rather than removed, and so
		// is one whose reuse() returns true.
		List<Fragment> backs = backList.get(lastFragment.getTag());
		boolean forceReuse = backs != null && backs.size() > 0;
		if (forceReuse || 
				(lastFragment instanceof VojoFragment && ((VojoFragment) lastFragment).reuse())) {
			ft.hide(lastFragment);
		} else {
			ft.remove(lastFragment);
		}
	}
	/**
	 * Returns false when no fragment has the tag. The visible fragment is hidden or removed only
	 * when lastFragmentTag is set and names a fragment other than the target.
	 */
	public static boolean showFragment(FragmentManager fm, String tag) {
		boolean shown = false;
		Fragment f = fm.findFragmentByTag(tag);
		if (f == null) {
			return false;
		}
		
		Fragment visible = _getVisible(fm);
		FragmentTransaction ft = fm.beginTransaction();
		if (!TextUtils.isEmpty(lastFragmentTag)) {
			Fragment lastFragment = fm.findFragmentByTag(lastFragmentTag);
			if(f != lastFragment) {
				_hideOrRemoveFragment(ft,  visible);
			}
		}
		lastFragmentTag = tag;
		ft.show(f).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
		shown = true;
		return shown;
	}
	
	public static boolean showFragment(FragmentManager fm, String tag, Class<?> clazz) {
		boolean shown = false;
		Fragment f = fm.findFragmentByTag(tag);
		// clazz, when given, must be the fragment's class or a supertype of it; a null clazz
		// accepts any fragment.
		if (f != null && (clazz == null || clazz.isAssignableFrom(f.getClass()))) {
			Fragment visible = _getVisible(fm);

			FragmentTransaction ft = fm.beginTransaction();
			if (!TextUtils.isEmpty(lastFragmentTag)) {
				Fragment lastFragment = fm.findFragmentByTag(lastFragmentTag);
				if(f != lastFragment) {
					_hideOrRemoveFragment(ft,  visible);
				}
			}
			lastFragmentTag = tag;
			ft.show(f).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
			shown = true;
		}
		return shown;
	}

	/**
	 * The new fragment's tag becomes lastFragmentTag before the transaction is committed.
	 */
	public static void addFragment(FragmentManager fm, int container, Fragment f, String tag) {
		Fragment visible = _getVisible(fm);
		FragmentTransaction ft = fm.beginTransaction();
		if (!TextUtils.isEmpty(lastFragmentTag)) {
			Fragment lastFragment = fm.findFragmentByTag(lastFragmentTag);
			if(f != lastFragment) {
				_hideOrRemoveFragment(ft, visible);
			}
		}
		lastFragmentTag = tag;
		ft.add(container, f, lastFragmentTag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();	
	}

	
	public static void replaceFragment(FragmentManager fm, Fragment f, String tag) {
		Fragment fragment = fm.findFragmentByTag(tag);
		if(fragment != null) {
			// The container is the parent of the view of the fragment under the tag, so that view
			// must exist; an unknown tag changes nothing.
			int container = ((ViewGroup)fragment.getView().getParent()).getId();
			fm.beginTransaction().replace(container, f, tag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
		}
		_getVisible(fm);
	}
	
	public static void replaceCurrentFragment(FragmentManager fm, Fragment f) {
		if (!TextUtils.isEmpty(lastFragmentTag)) {
			Fragment lastFragment = fm.findFragmentByTag(lastFragmentTag);
			if(lastFragment != null) {
				List<Fragment> backs = backList.get(lastFragmentTag);
				if(backs == null) {
					backs = new ArrayList<Fragment>();
				} 
				// The current fragment is pushed to the front of its tag's stack and hidden. The
				// new fragment is added under the same tag, so back can remove it by that tag and
				// show the stacked one.
				backs.add(0, lastFragment);
				backList.put(lastFragmentTag, backs);
				
				int container = ((ViewGroup)lastFragment.getView().getParent()).getId();
				fm.beginTransaction().hide(lastFragment).add(container, f, lastFragmentTag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
			}
		}
		_getVisible(fm);
	}
	
	public static void removeFragment(FragmentManager fm, String tag) {
		Fragment fragment = fm.findFragmentByTag(tag);
		if(fragment != null) {
			fm.beginTransaction().remove(fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
		}
	}

	/**
	 * Light-coloured header with AbsListView layout params, so it can be added to a list view.
	 */
	protected View newHeaderLigth() {
		RelativeLayout header = new RelativeLayout(getContext());
		header.setBackgroundResource(R.color.bgcolor_light);
		header.setPadding(0, 0, 0, 0);
		AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		header.setLayoutParams(p);
		return header;
	}
	
	/**
	 * Returns true when a stacked fragment was restored. The fragment under lastFragmentTag is
	 * removed and the head of that tag's stack is shown and popped.
	 */
	public boolean back(FragmentManager fm) {
		boolean ret = false;
		if (!TextUtils.isEmpty(lastFragmentTag)) {
			Fragment lastFragment = fm.findFragmentByTag(lastFragmentTag);
			if(lastFragment != null) {
				List<Fragment> backs = backList.get(lastFragmentTag);
				if(backs != null && backs.size() > 0) {
					Fragment f = backs.get(0);
					backs.remove(0);
					fm.beginTransaction().remove(lastFragment).show(f).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
					ret = true;
				}
			}
		}
		return ret;
	}
}
