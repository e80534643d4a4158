/*
 * Shows points of interest as a list under a map header, chosen by intent extras: a stage's
 * offers, a stage's points, or a center, category and distance, optionally with nearby friends.
 * setupListView fills _allPois, the list shared by the adapter, and adds the matching map layers,
 * with promo points in their own layer. onResume registers the broadcast receiver once, starts
 * periodic friend polling when friends are shown, and asks the server for points inside bb,
 * merging the results through updatePoi. Friends not yet known locally have their position parked
 * in friendsOnQueryLocations until a Friend broadcast brings their name.
 */
package es.valridor.vojo.ui.poi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import es.valridor.lib.geolocalapi.GeoLocalAPI;
import es.valridor.lib.geolocalapi.GeoLocalClientCallback;
import es.valridor.lib.location.TBoundingBox;
import es.valridor.lib.location.TLocation;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoConfig;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.mapsforge.FriendsMapLayer;
import es.valridor.vojo.mapsforge.VojoMapView;
import es.valridor.vojo.model.Comment;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.FriendLocation;
import es.valridor.vojo.model.Like;
import es.valridor.vojo.model.People;
import es.valridor.vojo.model.PoiCategory;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.Way;
import es.valridor.vojo.requests.PoiListWithin;
import es.valridor.vojo.ui.VojoMapHeaderListView;
import es.valridor.vojo.ui.map.PoisMapLayer;
import es.valridor.vojo.ui.map.StageLayer;
import es.valridor.vojo.ui.profile.ProfileActivity;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;

/**
 * Item clicks open a profile or a point's detail, and friend image loads refresh the list.
 */
@SuppressWarnings("deprecation")
public class PoiListActivity extends VojoActivity
	implements AdapterView.OnItemClickListener, FriendsMapLayer.LoadFriendImageListener {

	/**
	 * Extra keys written by the static open methods and read in setupListView and getExtraPoiList;
	 * the stage-offers key is checked first, so when both stage keys are present only offers are
	 * listed.
	 */
	private static final String EXTRA_LAT = "extra.centerlat";
	private static final String EXTRA_LNG = "extra.centerlng";
	private static final String EXTRA_CATEGORY = "extra.category";
	private static final String EXTRA_DISTANCE = "extra.distance";
	private static final String EXTRA_WITH_FRIENDS = "extra.friends";
	private static final String EXTRA_ONLY_OFFERS = "extra.onlyoffers";
	private static final String EXTRA_STAGE_OFFERS = "extra.stageoffers";
	private static final String EXTRA_STAGE_POIS = "extra.stagepois";

	private VojoMapHeaderListView listview = null;

	private PoiHolderAdapter adapter = null;

	private MessageBroadcastReceiver broadcastReceiver;

	private boolean broadcastRegistered = false;

	private FriendsUpdater friendsUpdater;

	private String categoryId = null;
	private boolean showFriends = false;
	private VojoMapView vmap;
	private FriendsMapLayer fml;
	/**
	 * Friends awaiting People.load, keyed by id; each Location's time field holds the rounded
	 * distance in meters from the user, not a timestamp.
	 */
	private Map<String, Location> friendsOnQueryLocations = new HashMap<String, Location>();
	/**
	 * Ids whose Friend broadcast came back with an empty name; updateFriendsLayer never loads them
	 * again.
	 */
	private Set<String> ignoreUsers = new HashSet<String>();
	/**
	 * Set by a stage branch and then overwritten by getExtraPoiList when the extras give a valid
	 * center; null when neither applies.
	 */
	private TBoundingBox bb;
	/**
	 * Only the layer built from center/category extras; updatePoi adds new server points to it, so
	 * on stage screens those points reach the list but not the map.
	 */
	private PoisMapLayer poisLayer;
	/**
	 * Backs the adapter and holds both point and friend holders.
	 */
	private List<PoiHolder> _allPois = new ArrayList<PoiHolder>();
	/**
	 * 0 means never requested, Long.MAX_VALUE means in flight or succeeded, and after a failure it
	 * holds the time of the next allowed retry.
	 */
	private double lastRemotePoisRequest = 0d;
	private boolean onlyOffers;

	@Override
	protected void onCreate(Bundle savedInst) {
		super.onCreate(savedInst);
		setContentView(R.layout.list_poi);
		broadcastReceiver = new MessageBroadcastReceiver();
		setupListView();
	}

	@Override
	protected void setupActionBar(ActionBar ab) {
		// Friends take precedence over offers, which take precedence over the category extra.
		String thecategory = categoryId;
		if (showFriends) {
			thecategory = Integer.toString(PoiCategory.FRIEND.id);
		} else if (onlyOffers) {
			thecategory = Integer.toString(PoiCategory.OFFER.id);
		}
		ab.setTitle(PoiCategory.getCategoryName(thecategory));
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag stops a second registration on later resumes; unregistering happens only in
		// onDestroy, so broadcasts still arrive while paused.
		if (!broadcastRegistered) {
			registerReceiver(broadcastReceiver, Friend.getBroadcastFilter());
			registerReceiver(broadcastReceiver, Comment.getBroadcastFilter());
			registerReceiver(broadcastReceiver, Like.getBroadcastFilter());
			broadcastRegistered = true;
		}

		if (vmap != null) vmap.onResume();

		// friendsUpdater exists only when setupListView set showFriends.
		if (showFriends) friendsUpdater.start();

		// Called on every resume; requestPoisWithin decides whether a request is actually sent.
		requestPoisWithin();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (vmap != null) vmap.onPause();

		if (showFriends) friendsUpdater.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (broadcastRegistered)
			unregisterReceiver(broadcastReceiver);
		broadcastRegistered = false;
		if (fml != null) fml.removeFriendImageListener();
		if (vmap != null) vmap.onDestroy();
		friendsUpdater = null;
	}

	private void setupListView() {
		listview = (VojoMapHeaderListView) findViewById(R.id.list);
		listview.addFooterView(newHeaderLigth());
		adapter = new PoiHolderAdapter(getContext(), _allPois);
		vmap = listview.getMapView();
		// Needs vmap, assigned just above.
		checkMapTileLayerCorrectness();
		Location userLocation = VojoApp.lastLocation;

		Stage stage = null;
		List<PointOfInterest> listpois = null;
		// Read before getExtraPoiList, which filters on it.
		onlyOffers = getIntent().getBooleanExtra(EXTRA_ONLY_OFFERS, false);
		String stageId = getIntent().getExtras().getString(EXTRA_STAGE_OFFERS);
		if (stageId != null) {
			stage = Stage.find(stageId);
			if (stage != null) {
				bb = stage.bbpolyline.getTBoundingBox();
				// Only points whose ids Promo reports inside the stage box are listed.
				List<String> poisWithOffers = Promo.listPoisInBoundingBox(bb);
				listpois = PointOfInterest.listAllInList(poisWithOffers.toArray(new String[0]));
			}
		} else {
			stageId = getIntent().getExtras().getString(EXTRA_STAGE_POIS);
			if (stageId != null) {
				stage = Stage.find(stageId);
				if (stage != null) {
					bb = stage.bbpolyline.getTBoundingBox();
					// All points in the stage box, with no category filter.
					listpois = PointOfInterest.listAllPoisInBoundingBox(bb, null, 0);
				}
			}
		}

		if (stage != null) {
			StageLayer sl = new StageLayer(listview.getContext(), stage.bbpolyline);
			vmap.addLayer(sl);
		}

		List<PointOfInterest> foregroundPois = new ArrayList<PointOfInterest>();

		if (listpois != null && listpois.size() > 0) {
			PoisMapLayer _poisLayer = new PoisMapLayer(this);
			for(PointOfInterest p : listpois) {
				p.calculateDistance(userLocation);
				// Promo points are set aside and get their own layer below; the rest go to this
				// layer.
				if (p.isPromo()) foregroundPois.add(p);
				else {
					if (!_allPois.contains(p)) _allPois.add(new PoiHolder(p));
					_poisLayer.add(p);
				}
			}
			vmap.addLayer(_poisLayer);
			vmap.setBoundingBox(_poisLayer.boundingBox);
		}

		List<PointOfInterest> pois = getExtraPoiList();
		if (pois != null && pois.size() > 0) {
			poisLayer = new PoisMapLayer(this);
			for(PointOfInterest p : pois) {
				p.calculateDistance(userLocation);
				if (p.isPromo()) foregroundPois.add(p);
				else {
					if (!_allPois.contains(p)) _allPois.add(new PoiHolder(p));
					poisLayer.add(p);
				}
			}
			vmap.addLayer(poisLayer);
			vmap.setBoundingBox(poisLayer.boundingBox);
		}

		// Added after the other point layers, so mapsforge draws promo points on top of them.
		if (foregroundPois.size() > 0) {
			PoisMapLayer ml = new PoisMapLayer(this);
			for(PointOfInterest p : foregroundPois) {
				// Unlike the loops above, promo holders are added without a contains check.
				_allPois.add(new PoiHolder(p));
				ml.add(p);
			}
			vmap.addLayer(ml);
			vmap.setBoundingBox(ml.boundingBox);
		}
		// Sorted once every holder from both sources is in place.
		adapter.sort();

		showFriends = getIntent().getExtras().getBoolean(EXTRA_WITH_FRIENDS, false);
		if (showFriends) {
			fml = new FriendsMapLayer(this);
			vmap.addLayer(fml);
			fml.setLoadFriendImageListener(this);
			// A Handler created here runs FriendsUpdater on the UI thread.
			friendsUpdater = new FriendsUpdater(new Handler());
		}
		// Applied last, so the stage outline's box replaces any box set by the layers above.
		if (stage != null) vmap.setBoundingBox(stage.bbpolyline.getBoundingBox());

		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
	}

	/**
	 * When a trip way is stored and the user's fixed location lies outside its bounding box,
	 * switches the map to the offline tile layer; otherwise nothing changes.
	 */
	private void checkMapTileLayerCorrectness() {
		String wayId = VojoPrefs.getTripWayId(getContext());
		if (!TextUtils.isEmpty(wayId)) {
			Way w = Way.find(wayId);
			if (w != null) {
				BoundingBox bb = w.bbpolyline.getBoundingBox();
				if (bb != null) {
					Location userLoc = VojoApp.getFixedLocation();
					if (!TLocation.locationInside(userLoc, bb.minLatitude, bb.minLongitude, bb.maxLatitude, bb.maxLongitude)) {
						vmap.setOfflineTileLayer();
					}
				}
			}
		}
	}

	private List<PointOfInterest> getExtraPoiList() {
		// Missing coordinates default to 0,0; TLocation.isValid decides whether they count as a
		// center.
		double lat = getIntent().getDoubleExtra(EXTRA_LAT, 0d);
		double lng = getIntent().getDoubleExtra(EXTRA_LNG, 0d);
		categoryId = getIntent().getStringExtra(EXTRA_CATEGORY);
		double distance = getIntent().getDoubleExtra(EXTRA_DISTANCE, 0d);

		Location center = TLocation.newLocation(lat, lng);
		List<PointOfInterest> pois = null;
		if (TLocation.isValid(center)) {
			bb = new TBoundingBox(center, distance);
			// With onlyOffers the result stays null when no promo point is found, and callers
			// treat null and empty alike.
			if (onlyOffers) {
				for(PointOfInterest poi : PointOfInterest.listAllPoisInBoundingBox(bb, categoryId, 0)) {
					if (poi.isPromo()) {
						if (pois == null) pois = new ArrayList<PointOfInterest>();
						pois.add(poi);
					}
				}
			} else {
				pois = PointOfInterest.listAllPoisInBoundingBox(bb, categoryId, 0);
			}
		}
		// Null when the center is not valid, so no extras layer is built.
		return pois;
	}

	private PoiHolder findFriendCell(String id) {
		PoiHolder ret = null;
		for(PoiHolder cell : _allPois) {
			Friend f = cell.getPerson();
			// isPerson is tested first, so f is dereferenced only for friend holders; the first
			// match wins and null means absent.
			if (cell.isPerson() && f._id.equals(id)) {
				ret = cell;
				break;
			}
		}
		return ret;
	}

	private PoiHolder findPoiCell(String id) {
		PoiHolder ret = null;
		for(PoiHolder cell : _allPois) {
			PointOfInterest p = cell.getPoi();
			if (cell.isPoi() && p.id.equals(id)) {
				ret = cell;
				break;
			}
		}
		return ret;
	}

	/**
	 * Runs only for registered users, and searches around the map's current center, not the user's
	 * position.
	 */
	private void updateFriendsLayer() {
		if (VojoApp.isRegistered()) {
			LatLong latlng = vmap.getModel().mapViewPosition.getCenter();
			Location location = new Location("LL");
			location.setLatitude(latlng.latitude);
			location.setLongitude(latlng.longitude);
			GeoLocalAPI geoApi = VojoApp.getGeoApi();
			geoApi.nearbyObjects(this, VojoPrefs.getUserId(getContext()), location, VojoConfig.DISTANCE_SEARCH_USERS_ON_MAP,
				new GeoLocalClientCallback.GeoLocalJSONArrayCallback() {

					@Override
					protected void handleResponse(JSONArray response) {
						// Reused for every item; parked positions are copied into a fresh Location
						// so later items do not overwrite them.
						Location location = new Location("");
						Location userloc = VojoApp.getFixedLocation();
						for (int i = 0; i < response.length(); i++) {
							JSONObject o = response.optJSONObject(i).optJSONObject("obj");
							String id = o.optString("customID", null);
							// The user's own object is skipped.
							if (!VojoApp.isOwner(id)) {
								try {
									JSONArray jcoor = o.optJSONObject("position").optJSONObject("location").optJSONArray("coordinates");
									// Coordinates come in GeoJSON order, longitude first, so index
									// 1 is latitude.
									location.setLatitude(jcoor.getDouble(1));
									location.setLongitude(jcoor.getDouble(0));
									long distance = 0l;
									// Distance stays 0 when no fixed user location is known.
									if (userloc != null) { distance = Math.round(location.distanceTo(userloc)); }
									Friend f = People.get(id);
									if (f == null) {
										if (!ignoreUsers.contains(id)) {
											// the distance travels in the location's time field until the user is loaded
											Location uloc = new Location("");
											uloc.set(location);
											uloc.setTime(distance);
											friendsOnQueryLocations.put(id, uloc);
											People.load(PoiListActivity.this.getContext(), id, true);
										}
									} else {
										updateUserOnMap(f, location, distance);
										updateUserOnList(f, location, distance);

										// The map is refitted to all friends after each known
										// friend is placed.
										BoundingBox bb = fml.getBoundingBox();
										vmap.setBoundingBox(bb);
									}
								} catch (Exception e) {
									Log.e(PoiListActivity.this.TAG, "Error parsing nearbyObjects response. "+e.getMessage());
								}
							}
						}
					}

					@Override
					protected void handleError(Integer errorCode, String cause) {
						Log.e("GEOAPI.nearby", "Error "+errorCode+". "+cause);
					}
			});
		}
	}

	private FriendLocation updateUserOnMap(Friend f, Location location, long distance) {
		FriendLocation fl = fml.update(getContext(), f, location.getLatitude(), location.getLongitude(), distance);
		// Redraws so the moved marker shows at once.
		vmap.getLayerManager().redrawLayers();
		return fl;
	}

	private void updateUserOnList(Friend f, Location location, long distance) {

		PoiHolder cell = findFriendCell(f._id);
		// New friend holders are appended unsorted; an existing holder only gets its name and
		// location refreshed.
		if (cell == null) {
			cell = new PoiHolder(f);
			_allPois.add(cell);
		} else if (cell.isPerson()) cell.getPerson().name = f.name;
		cell.updateLocation(location, distance);
		adapter.notifyDataSetChanged();
	}

	private void requestPoisWithin() {
		final long now = System.currentTimeMillis();
		// 0 means no request has been sent yet, so the first call always sends one, even while bb
		// is still null. Later calls send one only when the stored value is behind the current
		// time and a bounding box exists.
		if (lastRemotePoisRequest == 0d || (lastRemotePoisRequest < now && bb != null)) {
			// Blocks further requests: MAX_VALUE is never below now, so after a success no more
			// are sent during this activity's life. Only a failure lowers it, for example a
			// failure sent at T allows a retry from T+60000, so a resume at T+30000 sends nothing.
			lastRemotePoisRequest = Long.MAX_VALUE;
			PoiListWithin request = new PoiListWithin(getContext(), bb, categoryId) {

				@Override
				protected void onPoiRequest(List<PointOfInterest> pois) {
					// Each point is merged into the existing holders before one sort and refresh.
					for(PointOfInterest poi : pois) updatePoi(poi);
					adapter.sort();
					adapter.notifyDataSetChanged();
				}

				@Override
				protected void onFailedPoiRequest(RequestResult result) {
					// now is the time the request was sent, captured when requestPoisWithin ran.
					lastRemotePoisRequest = now + 60000l;
				}
			};
			request.execute();
		}
	}

	private void updatePoi(PointOfInterest poi) {
		PoiHolder cell = findPoiCell(poi.id);
		// A known point is updated in place, and its holder gets distance -1; an unknown point is
		// appended as a new holder.
		if (cell != null) {
			cell.getPoi().name = poi.name;
			if (poi.location != null) {
				cell.getPoi().location.set(poi.location);
				cell.updateLocation(poi.location, -1l);
			}
			cell.getPoi().categoryId = poi.categoryId;
		} else {
			_allPois.add(new PoiHolder(poi));
			if (poisLayer != null) poisLayer.add(poi);
		}

	}

	/**
	 * Without a center no coordinates are stored, so getExtraPoiList sees 0,0.
	 */
	public static void openActivity(Activity c, Location center, String category, double distance) {
		Intent i = new Intent(c, PoiListActivity.class);
		if (center != null) {
			i.putExtra(EXTRA_LAT, center.getLatitude());
			i.putExtra(EXTRA_LNG, center.getLongitude());
		}
		i.putExtra(EXTRA_CATEGORY, category);
		i.putExtra(EXTRA_DISTANCE, distance);
		c.startActivity(i);
		c.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
	}

	/**
	 * No category is passed, so getExtraPoiList searches every category and keeps only promo
	 * points.
	 */
	public static void openActivityForOffers(Activity c, Location center, double distance) {
		Intent i = new Intent(c, PoiListActivity.class);
		if (center != null) {
			i.putExtra(EXTRA_LAT, center.getLatitude());
			i.putExtra(EXTRA_LNG, center.getLongitude());
		}
		i.putExtra(EXTRA_ONLY_OFFERS, true);
		i.putExtra(EXTRA_DISTANCE, distance);
		c.startActivity(i);
		c.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
	}

	/**
	 * Carries no center or stage, so bb stays null and only the first server request is sent.
	 */
	public static void openActivityForFriends(Activity c) {
		Intent i = new Intent(c, PoiListActivity.class);
		i.putExtra(EXTRA_WITH_FRIENDS, true);
		c.startActivity(i);
		c.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
	}

	public static void openActivityWithOffers(Activity c, Stage s) {
		Intent i = new Intent(c, PoiListActivity.class);
		i.putExtra(EXTRA_STAGE_OFFERS, s._id);
		c.startActivity(i);
		c.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
	}

	public static void openActivityWithPois(Activity c, Stage s) {
		Intent i = new Intent(c, PoiListActivity.class);
		i.putExtra(EXTRA_STAGE_POIS, s._id);
		c.startActivity(i);
		c.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The holder's kind decides which screen opens; a holder that is neither does nothing.
		PoiHolder cell = (PoiHolder)adapter.getItem(position);
		if (cell.isPerson()) {
			ProfileActivity.openActivity(this, cell.getPerson()._id);
		} else if (cell.isPoi()) {
			PoiDetailActivity.openActivity(this, cell.getPoi().id);
		}
	}

	@Override
	public void onLoadFriendImage(String id) {
		PoiHolder cell = findFriendCell(id);
		// Refreshes only when the friend whose image loaded is in the list.
		if (cell != null) {
			adapter.notifyDataSetChanged();
		}
	}


	private class MessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handlers run in order and stop at the first that reports handling the intent; a
			// comment for a point not in the list falls through to likes.
			if (!processFriends(context, intent)) {
				if (!processComments(context, intent)) processLikes(context, intent);
			}
		}

		private boolean processFriends(Context context, Intent intent) {
			boolean processed = false;
			String id = intent.getStringExtra("Friend.bc.ex.id");
			if (id != null) {
				String name = intent.getStringExtra("Friend.bc.ex.name");
				Location l = friendsOnQueryLocations.get(id);
				// An empty name marks the user as ignored; otherwise a parked position is placed
				// on the map and list using the distance kept in its time field.
				if (TextUtils.isEmpty(name)) ignoreUsers.add(id);
				else if (l != null) {
					Friend f = new Friend(id);
					f.name = name;
					updateUserOnMap(f, l, l.getTime());
					updateUserOnList(f, l, l.getTime());
				}

				// The parked entry is dropped whatever the outcome, so a later query must load the
				// user again.
				friendsOnQueryLocations.remove(id);
				processed = true;
			}
			return processed;
		}

		private boolean processComments(Context context, Intent intent) {
			boolean processed = false;
			String poiId = intent.getStringExtra("Comment.bc.ex.poiid");
			if (poiId != null) {
				PoiHolder cell = findPoiCell(poiId);
				if (cell != null) {
					// The count is raised locally without asking the server.
					cell.getPoi().ncomments++;
					adapter.notifyDataSetChanged();
					processed = true;
				}
			}
			return processed;
		}


		private boolean processLikes(Context context, Intent intent) {
			boolean processed = false;
			String poiId = intent.getStringExtra("Like.bc.ex.poiid");
			if (poiId != null) {
				intent.getBooleanExtra("Like.bc.ex.like", true);
				PoiHolder cell = findPoiCell(poiId);
				if (cell != null) {
					cell.getPoi().loadServerInfo(true);
					adapter.notifyDataSetChanged();
					processed = true;
				}
			}
			return processed;
		}
	}

	/**
	 * Re-posts itself every PERIOD_UPDATE_FRIENDS_ON_MAP; start removes any pending post first so
	 * only one chain runs, and stop cancels it.
	 */
	private class FriendsUpdater implements Runnable {

		private Handler h;

		public FriendsUpdater(Handler h) {
			this.h = h;
		}

		public void start() {
			h.removeCallbacks(this);
			h.post(this);
		}

		public void stop() {
			h.removeCallbacks(this);
		}

		@Override
		public void run() {
			// The loop keeps running while the preferences are off; it just skips the query on
			// that tick.
			if (VojoPrefs.isUserVisible(getContext()) && VojoPrefs.isAlertActive(getContext(), PoiCategory.FRIEND.id)) updateFriendsLayer();
			h.postDelayed(this, VojoConfig.PERIOD_UPDATE_FRIENDS_ON_MAP);
		}
	}
}
