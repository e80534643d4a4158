package es.valridor.vojo.ui.drawer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import es.valridor.vojo.VojoPrefs;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

/**
 * Drawer menu: the Draweritem entries drawn by DrawerAdapter, PROFILE first as the header. The
 * list is read again on every menu broadcast, so badges, registration and visibility stay current.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Implemented by the activity that holds the drawer; it opens the tapped entry.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(Draweritem item);
	}

	private NavigationDrawerCallbacks callbacks;
	private DrawerLayout drawerLayout;
	private View fragmentContainerView;
	private DrawerAdapter adapter;

	private BroadcastReceiver menuReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadItems();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		listView.setBackgroundResource(R.color.color_bg_menu_item);
		// cell_drawer draws its own separator.
		listView.setDivider(null);

		adapter = new DrawerAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(fragmentContainerView);
				callbacks.onNavigationDrawerItemSelected(adapter.getItem(position));
			}
		});

		loadItems();
		getActivity().registerReceiver(menuReceiver, VojoApp.getBroadcastFilter());
		return listView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(menuReceiver);
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		this.fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
	}

	/**
	 * The badges are taken from the unread counters kept in preferences. Called at once, it also
	 * makes the header follow a login state that changed while the list was not told.
	 */
	public void loadItems() {
		Draweritem.CONVERSATION.badge = (int) VojoPrefs.getUnreadMessage(getActivity());
		Draweritem.PROMOS.badge = (int) VojoPrefs.getUnreadPromos(getActivity());

		adapter.clear();
		adapter.addAll(Draweritem.PROFILE, Draweritem.WAYS, Draweritem.ROUTE, Draweritem.TRACKER,
				Draweritem.EXPLORE, Draweritem.PROMOS, Draweritem.CONVERSATION,
				Draweritem.CONFIGURATION, Draweritem.EMAIL);
	}
}
