/*
 * Shows the point-of-interest categories and decides where to go when one is tapped. FRIEND needs
 * a connection and a visible user before PoiListActivity opens the friends list. OFFER and every
 * other category search around VojoApp's fixed location within a bounding box of DISTANCE_10KM,
 * first through a remote PoiListWithin request and then through locally stored POIs. The field
 * lastRemotePoisRequest throttles the remote request, and the retry dialogs reset it. Results open
 * PoiListActivity for offers or for the category, or show a retry dialog when nothing is found.
 */
package es.valridor.vojo.ui.explore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import es.valridor.lib.location.TBoundingBox;
import es.valridor.lib.location.TLocation;
import es.valridor.lib.location.TLocationHelper;
import es.valridor.lib.net.TNetworkInfo;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoFragment;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.PoiCategory;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.requests.PoiListWithin;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojo.ui.poi.PoiListActivity;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.List;

public class ExploreFragment extends VojoFragment {

	/**
	 * Value 10000, used both for the bounding box around the location and as the distance handed
	 * to PoiListActivity.
	 */
	public static final double DISTANCE_10KM = 10 * 1000;

	private ListView listView;
	private ListAdapter adapter;
	/**
	 * Throttle for remote requests in milliseconds: 0 allows a request, Long.MAX_VALUE marks one
	 * as started, and a failure sets it to one minute after the request began.
	 */
	private double lastRemotePoisRequest = 0;

	/**
	 * Created in onCreateView, so posted dialogs run on the thread that built the view.
	 */
	private Handler handler;

	public static ExploreFragment instance() {
		return new ExploreFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_explore, container, false);

		listView = (ListView) rootView.findViewById(R.id.list);

		adapter = new CategoryItemsAdapter(getActivity());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position counts list header views, which the adapter does not hold, so
				// they are subtracted before getItem.
				int i = position - listView.getHeaderViewsCount();
				loadPois((PoiCategory) adapter.getItem(i));
			}
		});

		handler = new Handler();

		boolean gpsOn = TLocationHelper.checkGPSEnable(getActivity(), true, true);

		// When GPS is off, a dialog that back cannot cancel offers the location settings; No only
		// closes it, and the category list stays usable.
		if (!gpsOn) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.gps_is_disable)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							TLocationHelper.openLocationSetting(getActivity());
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			final AlertDialog alert = builder.create();
			alert.show();
		}

		// Needed for onCreateOptionsMenu to run, which is where the title is set.
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		setTitle(R.string.menu_explore);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected boolean reuse() {
		return false;
	}

	private void loadPois(final PoiCategory item) {
		if (item == PoiCategory.FRIEND) {
			// Retrying calls loadPois again with the same category, so connectivity is checked
			// again.
			if (!TNetworkInfo.isConnected(getActivity())) {
				FeedbackDialog.error(getActivity(), R.string.alert_error_not_connected,
						0, R.string.btn_retry,
						new FeedbackDialog.FeedbackListenerAdapter() {

					@Override
					public void onClick(FeedbackDialog d, boolean back, boolean ok) {
						if (ok) {
							loadPois(item);
						}
					}
				});
			}
			else {
				// A hidden user is offered the configuration screen instead of the friends list.
				if (!VojoPrefs.isUserVisible(getActivity())) {
					FeedbackDialog.black(getActivity(),
							R.drawable.feedback_no_service,
							R.string.feedback_no_visibility_title,
							R.string.feedback_no_visibility_subtitle,
							R.string.feedback_no_visibility_ok,
							new FeedbackDialog.FeedbackListenerAdapter() {

						@Override
						public void onClick(FeedbackDialog d, boolean back, boolean ok) {
							if (ok) {
								/* open configuration menu */
								Draweritem.CONFIGURATION.execute(getActivity(), getFragmentManager(), R.id.container);
							}
						}
					});
				}
				else {
					PoiListActivity.openActivityForFriends(getActivity());
				}
			}
		}
		else if (item == PoiCategory.OFFER) {
			// OFFER sends no category filter; promo POIs are picked out afterwards in findOffers.
			requestPoisWithin(true, null);
		}
		else {
			// Any other category is filtered by its numeric id, sent as a string.
			requestPoisWithin(false, Integer.toString(item.id));
		}
	}

	private void requestPoisWithin(final boolean offers, final String category) {
		final long now = System.currentTimeMillis();
		final Location center = VojoApp.getFixedLocation();

		// Without a valid fixed location no search runs; the dialog's retry clears the throttle
		// and tries again.
		if (!TLocation.isValid(center)) {
			showFeedbackBadPosition(true, offers, category);
		}
		else {
			final TBoundingBox bb = new TBoundingBox(center, DISTANCE_10KM);

			// Trace: the field starts at 0, so a request starts and the field becomes
			// Long.MAX_VALUE, which no current time exceeds. A failure at time t sets it to t +
			// 60000, so taps within that minute use stored POIs only. After a success it stays at
			// Long.MAX_VALUE, so later taps use stored POIs until a retry dialog resets it to 0.
			if (TLocation.isValid(center) && (lastRemotePoisRequest == 0 || lastRemotePoisRequest < now)) {
				lastRemotePoisRequest = Long.MAX_VALUE;
				PoiListWithin r = new PoiListWithin(getContext(), bb, category) {

					@Override
					protected void onPoiRequest(List<PointOfInterest> pois) {
						if (offers) {
							findOffers(bb, pois);
						}
						else {
							findPois(bb, category, pois);
						}
					}

					@Override
					protected void onFailedPoiRequest(RequestResult result) {
						// now is the time captured before the request began.
						lastRemotePoisRequest = now + 60000;

						// On failure the finder gets null, so it falls back to stored POIs.
						if (offers) {
							findOffers(bb, null);
						}
						else {
							findPois(bb, category, null);
						}
					}
				};
				r.execute(true);
			}
			else {
				// Throttled or in flight: skip the network and search stored POIs only.
				if (offers) {
					findOffers(bb, null);
				}
				else {
					findPois(bb, category, null);
				}
			}
		}
	}

	private void findOffers(TBoundingBox bb, List<PointOfInterest> pois) {
		// Becomes true once any promo POI is found, first among the remote results and then, if
		// none, among stored POIs in the box.
		boolean hasPois = false;

		if (pois != null) {
			for (PointOfInterest poi : pois) {
				if (poi.isPromo()) {
					hasPois = true;

					for (Promo promo : Promo.listByPoi(poi.id)) {
						// A promo with both coordinates at 0 is taken as unplaced, given its POI's
						// position, then saved.
						if (promo.lat == 0 && promo.lng == 0) {
							promo.lat = poi.location.getLatitude();
							promo.lng = poi.location.getLongitude();
							promo.save(getContext());
						}
					}
				}
			}
		}

		if (!hasPois) {
			List<PointOfInterest> npois = PointOfInterest.listAllPoisInBoundingBox(bb, null, 0);

			for (PointOfInterest poi : npois) {
				if (poi.isPromo()) {
					hasPois = true;

					for (Promo promo : Promo.listByPoi(poi.id)) {
						if (promo.lat == 0 && promo.lng == 0) {
							promo.lat = poi.location.getLatitude();
							promo.lng = poi.location.getLongitude();
							promo.save(getContext());
						}
					}
				}
			}
		}

		if (!hasPois) {
			showFeedbackNoPoisFound(true, true, null);
		}
		else {
			final Location center = VojoApp.getFixedLocation();
			// Opens the offers list centred on the current fixed location with the same 10000
			// distance.
			PoiListActivity.openActivityForOffers(getActivity(), center, DISTANCE_10KM);
		}
	}

	private void findPois(TBoundingBox bb, String category, List<PointOfInterest> pois) {
		// A null or empty remote list counts as nothing found.
		boolean hasPois = pois == null ? false : pois.size() > 0;

		if (!hasPois) {
			// Falls back to stored POIs of the same category inside the box.
			List<PointOfInterest> npois = PointOfInterest.listAllPoisInBoundingBox(bb, category, 1);
			hasPois = npois.size() > 0;
		}

		if (!hasPois) {
			showFeedbackNoPoisFound(true, false, category);
		}
		else {
			final Location center = VojoApp.getFixedLocation();
			PoiListActivity.openActivity(getActivity(), center, category, DISTANCE_10KM);
		}
	}

	private void showFeedbackNoPoisFound(final boolean reload, final boolean offers, final String category) {
		// Posted through the handler so the dialog is shown on the thread the handler was created
		// on, even when this runs from a request callback.
		handler.post(new Runnable() {

			@Override
			public void run() {
				FeedbackDialog.black(getActivity(),
						R.drawable.feedback_no_service,
						R.string.feedback_no_service_title,
						R.string.feedback_no_service_subtitle,
						R.string.btn_retry,
						new FeedbackDialog.FeedbackListenerAdapter() {

					@Override
					public void onClick(FeedbackDialog d, boolean back, boolean ok) {
						if (ok) {
							if (reload) {
								// Clearing the throttle lets the retry reach the network even
								// within the minute after a failure, or after an earlier success.
								lastRemotePoisRequest = 0;
							}

							requestPoisWithin(offers, category);
						}
					}
				});
			}
		});
	}

	private void showFeedbackBadPosition(final boolean reload, final boolean offers, final String category) {
		// Same retry flow as the no-POIs dialog, used when the fixed location is invalid.
		handler.post(new Runnable() {

			@Override
			public void run() {
				FeedbackDialog.black(getActivity(),
						R.drawable.feedback_no_position,
						R.string.feedback_checking_too_far_gps_title,
						R.string.feedback_checking_too_far_gps_title,
						R.string.btn_retry,
						new FeedbackDialog.FeedbackListenerAdapter() {

					@Override
					public void onClick(FeedbackDialog d, boolean back, boolean ok) {
						if (ok) {
							if (reload) {
								lastRemotePoisRequest = 0;
							}

							requestPoisWithin(offers, category);
						}
					}
				});
			}
		});
	}
}
