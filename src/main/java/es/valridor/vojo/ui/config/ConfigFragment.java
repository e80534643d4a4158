package es.valridor.vojo.ui.config;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.facebook.Session;

import es.valridor.vojo.VojoFragment;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.PoiCategory;
import es.valridor.vojo.requests.GeoRequestChangeVisibility;
import es.valridor.vojo.requests.Geocallback;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

/**
 * Settings screen: visibility, alerts per category, log out and the version row, as laid out by
 * ConfigItemsAdapter.
 */
public class ConfigFragment extends VojoFragment {

	private ConfigItemsAdapter adapter;

	public static ConfigFragment instance() {
		return new ConfigFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ExpandableListView listView = new ExpandableListView(getActivity());
		adapter = new ConfigItemsAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setGroupIndicator(null);

		// Both groups stay open: a tap on a group header does nothing.
		listView.expandGroup(0);
		listView.expandGroup(1);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		// Group 0 is visibility; group 1 is alerts, log out and the version row, which does nothing.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if (groupPosition == 0) {
					changeVisibility();
				} else if (childPosition == 0) {
					showAlerts();
				} else if (childPosition == 1) {
					logout();
				}
				return true;
			}
		});

		setHasOptionsMenu(true);
		return listView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		setTitle(R.string.menu_configuration);
	}

	private void changeVisibility() {
		final GeoRequestChangeVisibility request = new GeoRequestChangeVisibility();
		request.execute(getActivity(), new Geocallback() {

			@Override
			public void onSuccess() {
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError() {
			}
		});
	}

	/**
	 * Each tap switches the alerts of one category on or off.
	 */
	private void showAlerts() {
		final ConfigAlertAdapter alerts = new ConfigAlertAdapter(getActivity());
		ListView list = new ListView(getActivity());
		list.setAdapter(alerts);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PoiCategory cat = alerts.getItem(position);
				VojoPrefs.setAlertActive(getActivity(), cat.id, !VojoPrefs.isAlertActive(getActivity(), cat.id));
				alerts.notifyDataSetChanged();
			}
		});

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.config_menu_alerts)
				.setView(list)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Back to the unregistered state: the stored user is cleared, the Facebook session closed so
	 * the next log in starts anew, and the profile entry, forced, opens the login screen in place
	 * of the old profile.
	 */
	private void logout() {
		VojoPrefs.clearUser(getActivity());
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		VojoApp.vcontext.user = VojoPrefs.readUser(getActivity());
		Draweritem.PROFILE.execute(getActivity(), getFragmentManager(), R.id.container, true);
	}
}
