/*
 * Shows one user's profile: a header with cover, avatar, name, city and action buttons, a
 * four-tile stats grid, and a paged list of checins with a "view more" footer. The user id is
 * resolved in onCreateView, and onCreateOptionsMenu starts the server requests whose callbacks
 * fill the header views, the tile counts and the checkin adapter. A broadcast receiver registered
 * in onResume and unregistered in onDestroyView puts incoming checkins at the top of the list.
 * When id equals BARRY_ID, the subtitle is blanked, the stats grid is hidden and first-step items
 * are left out of the list.
 */
package es.valridor.vojo.ui.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.valridor.lib.geolocalapi.GeoLocalAPI;
import es.valridor.lib.geolocalapi.GeoLocalClientCallback;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.ui.RemoteImageView;
import es.valridor.vojo.VojoConfig;
import es.valridor.vojo.VojoFragment;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.model.CheckinItem;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.Media;
import es.valridor.vojo.requests.NewUserFollowRequest;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.requests.UserCheckinListRequest;
import es.valridor.vojo.requests.UserCoverImageRequest;
import es.valridor.vojo.requests.UserInfoRequest;
import es.valridor.vojo.requests.UserSummaryRequest;
import es.valridor.vojo.ui.messages.DialogMap;
import es.valridor.vojo.ui.messages.ImageDialog;
import es.valridor.vojo.ui.messages.SendMessageActivity;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends VojoFragment {

	// member variables

    static final String BARRY_ID = "549404d5b0dcfae0f5677236";
    /**
     * Checkin poiId values compared by equals against CheckinItem.poiId in the click handler and
     * the list loader.
     */
    static final String FIRST_STEP_POI_ID = "000000000000000000000001";
	static final String BARRY_POI_ID = "000000000000000000000002";
    static final String FOOTSTEP_ID = "000000000000000000000003";

	/**
	 * Its count doubles as the paging offset for the next checkin request.
	 */
	private CheckinItemsAdapter adapter;
	private ProfileHorizontalItemsAdapter hAdapter;
	private ListView listView;
    private View footer;
    private ImageView cover;
	private RemoteImageView picture;
	private TextView title;
	private TextView subtitle;
	/**
	 * User whose profile is shown; stays null until initialize or onCreateView sets it.
	 */
	private String id;
	private ImageView followButton;
	/**
	 * Starts from whether a local Friend record exists, then follows the follow request's
	 * response.
	 */
	private boolean following;
	private boolean ownUser;
	/**
	 * Decides with lastUpdate whether onCreateOptionsMenu refetches; only a successful summary
	 * clears it, so a failed summary is retried at the next menu creation.
	 */
	private boolean needsRefreshInfo;
	/**
	 * Wall-clock millis of the last successful summary, 0 until one succeeds.
	 */
	private long lastUpdate = 0;
	private MessageBroadcastReceiver bcReceiver;
	/**
	 * Guards the receiver: onResume can run several times per view, and Android throws when
	 * unregistering a receiver that is not registered.
	 */
	private boolean bcRegistered = false;
	
	/**
	 * Kept as fields so the summary callback can update each tile's count in place.
	 */
	private ProfileHorizontalItem tracker;
	private ProfileHorizontalItem travel;
	private ProfileHorizontalItem images;
	private ProfileHorizontalItem friends;

	
	// static constructor
	
	public static ProfileFragment instance() {
		return new ProfileFragment();
	}

	
	// constructor

	public ProfileFragment() {
		super();
		following = false;
		ownUser = false;
		needsRefreshInfo = true;
	}	
	
	
	// instance methods

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		
		// Must run before setupListView, which binds hAdapter to the grid.
		setupHorizontalAdapter();
		// A new header and stats grid start empty, so the next menu creation must fetch again.
		needsRefreshInfo = true;
		
		// Id resolution order: a value already set (by initialize or an earlier view) wins, then
		// the activity's extra.userid extra, then the signed-in user from prefs; only that last
		// case marks the profile as own.
		if (id == null) {
    		if (getActivity().getIntent() != null){
    			id = getActivity().getIntent().getStringExtra("extra.userid");
    		}
    		if (id == null) {
    			ownUser = true;
    			id = VojoPrefs.getUserId(getActivity());
    		}
    	}
		
		// Reads id and ownUser, so it must follow the resolution above.
		setupListView(inflater, (ViewGroup) view);
		
		// Menu creation is what triggers the data requests in onCreateOptionsMenu.
		setHasOptionsMenu(true);
		
		// Built here but registered only in onResume.
		bcReceiver = new MessageBroadcastReceiver();
		return view;
	}

	public void onResume() {
		super.onResume();
		if (!bcRegistered) {
			getActivity().registerReceiver(bcReceiver, CheckinItem.getBroadcastFilter());
			bcRegistered = true;
		}
	}

	public void onDestroyView() {
		super.onDestroyView();
		// The receiver is dropped with the view; the next onCreateView builds a fresh one.
		if (bcRegistered)
			getActivity().unregisterReceiver(bcReceiver);
		bcRegistered = false;
		bcReceiver = null;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		setTitle(R.string.title_activity_profile);
		// Refetches when the view is new or when more than RELOAD_PROFILE_DATA_INTERVAL millis
		// have passed since the last successful summary.
		boolean newdata = needsRefreshInfo || System.currentTimeMillis()-lastUpdate > VojoConfig.RELOAD_PROFILE_DATA_INTERVAL;
		if (newdata) {
			requestUserInfo();
			requestUserSummary(id);
		}		
		// The checkin list is fetched only while empty, so recreating the menu does not append the
		// same page again; showWaiting false suppresses the no-more toast.
		if (adapter != null && adapter.getCount() == 0) {
			requestCheckinList(id, false);
		}
	}

	private void setupListView(LayoutInflater inflater, ViewGroup container) {

        boolean isBarry = BARRY_ID.equals(id);

		View header = inflater.inflate(R.layout.fragment_profile_header, container, false);
        footer = inflater.inflate(R.layout.include_footer, container, false);

		// Header and footer are added before setAdapter, which older ListView versions require.
		listView = (ListView) container.findViewById(R.id.list);
		listView.addHeaderView(header);
        listView.addFooterView(footer);

        cover = (ImageView) header.findViewById(R.id.cover_picture);
		picture = (RemoteImageView) header.findViewById(R.id.profile_picture);
		title = (TextView) header.findViewById(R.id.profile_title);
		subtitle = (TextView) header.findViewById(R.id.profile_subtitle);

		// list view for checkins
		adapter = new CheckinItemsAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions count the header rows, so subtracting them gives the adapter index:
				// with one header, tapping the first checkin gives 1 - 1 = 0. The footer lands at
				// index == count and fails the bound check.
				position -= listView.getHeaderViewsCount();

				if (position < adapter.getCount() && position >= 0) {
					// Barry's item opens a chat, other items show their picture
					CheckinItem item = adapter.getItem(position);

                    // Items with the first-step or footstep poi id do nothing on tap; any other
                    // item opens a dialog only when getPictureURL returns non-null.
                    if (BARRY_POI_ID.equals(item.poiId)) {
                        SendMessageActivity.openActivity(getActivity(), BARRY_ID, "Vojo BarryDog", true);
                    } else if (!FIRST_STEP_POI_ID.equals(item.poiId) && !FOOTSTEP_ID.equals(item.poiId) && item != null) {
						String url = item.getPictureURL();
						if (url != null) {
							ImageDialog dialog = new ImageDialog(getContext());
							dialog.setImage(url);
							dialog.show();
						}
					}
				}
			}
		});

        // background image
        requestUserCoverImage();

        // setup upper buttons
		View actions = header.findViewById(R.id.profile_actions);
        // Follow, position and message actions are hidden on the user's own profile.
        actions.setVisibility(ownUser? View.GONE : View.VISIBLE);

		//setup buttons
		View showPositionButton = header.findViewById(R.id.button_toolbar_showposition);
		showPositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickOnShowPosition(view);
			}
		});

		View sendMessageButton = header.findViewById(R.id.button_toolbar_sendmessage);
		sendMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickOnSendMessage(view);
			}
		});
		
		followButton = (ImageView) header.findViewById(R.id.button_follow);
		if (ownUser) {
			followButton.setVisibility(View.GONE);
		} else {
			// Seeded from the local Friend store, not the server.
			following = Friend.getById(id) == null ? false : true;
			updateFollowingButton();
			followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clickOnFollow(view);
				}
			});
		}
		GridView horizontalListView = (GridView) header.findViewById(R.id.horizontal_list);
		if (!isBarry) {
			setupHorizontalView(horizontalListView);
		} else {
			horizontalListView.setVisibility(View.GONE);
		}

        TextView msg = (TextView)footer.findViewById(R.id.more_comments);
        msg.setText(R.string.comments_view_more);
        // Footer taps load the next page with showWaiting true, so an empty page shows a toast.
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCheckinList(id, true);
            }
        });
	}

	private void setupHorizontalView(GridView horizontalListView) {
		horizontalListView.setAdapter(hAdapter);
		// Returns false so the grid still handles the touch itself after blocking the parent.
		horizontalListView.setOnTouchListener(new View.OnTouchListener() {
			// keep the parent list from intercepting touches that start on the grid
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				int action = motionEvent.getAction();
				if (action == MotionEvent.ACTION_DOWN)
					view.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position indexes hAdapter directly, in the order tiles were added.
				clickOnHorizontalItem(position);
			}
		});
	}

	private void requestUserCoverImage() {
		new UserCoverImageRequest(getActivity(), id) {
            @Override
            protected void onSuccess(Media image) {
                if (image != null) {
                    // fit and centerCrop scale the image to the cover view; the placeholder shows
                    // while loading.
                    Picasso.with(ProfileFragment.this.getContext())
                            .load(image.path)
                            .fit()
                            .centerCrop()
                            .placeholder(R.drawable.default_profile_picture)
                            .into(cover);
                }
            }

            @Override
            protected void onFailed(RequestResult result) {
                //ignore this kind of error
            }
        }.execute(false);
	}

	private void updateFollowingButton() {
		followButton.setImageResource(following ? R.drawable.ic_menu_newfriend_selected : R.drawable.ic_menu_newfriend);
	}

	private void setupHorizontalAdapter() {
		// The add order below fixes the grid order: travels, kilometres, photos, friends.
		hAdapter = new ProfileHorizontalItemsAdapter(getActivity());
		travel = new ProfileHorizontalItem(ProfileHorizontalItem.ProfileType.TRAVEL,
				R.drawable.profile_travels_icon, getString(R.string.horizontal_item_travels), R.color.profile_travels);
		tracker = new ProfileHorizontalItem(ProfileHorizontalItem.ProfileType.TRACKER,
                R.drawable.profile_tracker_icon, getString(R.string.km), R.color.profile_kilometers);
		images = new ProfileHorizontalItem(ProfileHorizontalItem.ProfileType.PHOTOS,
				R.drawable.profile_picture_icon, getString(R.string.horizontal_item_photos), R.color.profile_pictures);
		friends = new ProfileHorizontalItem(ProfileHorizontalItem.ProfileType.FRIENDS,
				R.drawable.profile_friends_icon, getString(R.string.horizontal_item_friends), R.color.profile_friends);

		hAdapter.add(travel);
		hAdapter.add(tracker);
		hAdapter.add(images);
		hAdapter.add(friends);
	}

    /**
     * Sets the id before the view exists, so onCreateView skips the intent and prefs lookup;
     * ownUser is only ever switched on here.
     */
    public void initialize(Context c, String ownerId) {
    	id = ownerId;
        if (VojoApp.isOwner(id)) {
        	ownUser = true;
        }
	}

    /**
     * Linear scan by _id: appends the item only when no loaded item has the same id, so
     * overlapping pages or a checkin already inserted by broadcast are not duplicated. Returns
     * whether it was already present.
     */
    private boolean reloadItem(CheckinItem item) {
        boolean found = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            CheckinItem ci = adapter.getItem(i);
            if (ci._id.equals(item._id)) {
                found = true;
                break;
            }
        }
        if (!found) {
            adapter.add(item);
            adapter.notifyDataSetChanged();
        }
        return found;
    }

	// retrieve user data from server
	
	private void requestCheckinList(String ownerId, final boolean showWaiting) {	
		UserCheckinListRequest request = new UserCheckinListRequest(getActivity(), ownerId) {
			protected void onFailedCheckinListRequest(RequestResult result) {
			}

			protected void onCheckinListRequest(String userId, CheckinItem[] items, long lastElement) {
				// add checkin
				if (items == null || items.length == 0) {
                    if (showWaiting) {
                        VojoUIUtils.toast(getActivity(), R.string.notification_no_more_comments);
                    }
				} else {
                    boolean isBarry = BARRY_ID.equals(ProfileFragment.this.id);
					for (CheckinItem item : items) {
                        // On this profile, an item whose poiId equals FIRST_STEP_POI_ID is left out.
                        if (!isBarry || !FIRST_STEP_POI_ID.equals(item.poiId)) {
                            reloadItem(item);
						}
					}
				}
			}
		};
        // Skip equals the number already loaded: with 20 rows the next request asks from 21 on.
        // Rows inserted by broadcast raise this count too.
        request.setSkip(adapter.getCount());
		request.execute(false);
	}
	
	private void requestUserSummary(String ownerId) {
		new UserSummaryRequest(getActivity(), ownerId) {
			@Override
			protected void onUserSummaryRequest(
					String userId, 
					int trips, 
					long distance, 
					long photos, 
					long friends) {

				// Integer division truncates: 12999 becomes 12, shown next to the km label.
				tracker.count = distance/1000;
				travel.count = trips;
				images.count = photos;
				ProfileFragment.this.friends.count = friends;
				hAdapter.notifyDataSetChanged();
				// Marks the data fresh, starting a new reload interval.
				needsRefreshInfo = false;
				lastUpdate = System.currentTimeMillis();
			}

			@Override
			protected void onFailedUserSumaryRequest(RequestResult result) {
			}
		}.execute(false);
	}

	private void requestUserInfo() {
		// Local signed-in user id; it shadows the ownUser field inside this method.
		String ownUser = VojoPrefs.getUserId(getActivity());
		String username = "";
		String city = "";
		
		// For a null or own id, the name and city come from the app's cached values, and id is set
		// to the signed-in id.
		if (id == null || id.equals(ownUser)) {
			id = ownUser;
			username = VojoApp.getUsername();
			city = VojoApp.getCity();
		} else {
			Friend friend = Friend.getById(id);
			// With no cached Friend, the request runs asynchronously; until it answers, username
			// and city stay empty, so the header is first cleared and then overwritten by the
			// callback.
			if (friend == null) {
				new UserInfoRequest(getActivity(), id) {
					@Override
					protected void onSuccess(Friend friend) {
						setUserData(friend.name, friend.getCityCountry());
					}

					@Override
					protected void onFailed(RequestResult result) {
						// ignore this kind of error
					}
				}.execute(false);
			} else {
				username = friend.name;
				city = friend.getCityCountry();				
			}
		}
		// picture is null until setupListView has run.
		if (picture != null) {
			picture.setBackgroundUrl(Friend.avatar(id), R.drawable.default_user_avatar);
		}
		setUserData(username, city);
	}

	private void setUserData(String username, String city) {
        boolean isBarry = BARRY_ID.equals(this.id);
        if (isBarry) {
            if (subtitle != null) {
                subtitle.setText("");
            }
        } else {
            if (subtitle != null) {
                subtitle.setText(city);
            }
        }
		if (title != null) {
			title.setText(username);
		}

		// The username is also handed to the checkin adapter.
		if (adapter != null) {
			adapter.username = username;
		}
	}
	
	//clicks
	private void clickOnShowPosition(View v) {
        // Showing a position needs a registered user whose own visibility pref is on.
        if (VojoApp.checkIfRegitered(getActivity())) {
        	if (!VojoPrefs.isUserVisible(getActivity())) {
				VojoUIUtils.toast(getActivity(), R.string.alert_error_user_not_visible);
        	} else {
	            GeoLocalAPI geoapi = VojoApp.getGeoApi();
	            geoapi.lastPosition(getActivity(), id,
					            new GeoLocalClientCallback.GeoLocalJSONObjectCallback() {
		    									protected void handleResponse(JSONObject json) {
		    										JSONObject position = json.optJSONObject("position");
		    										if (position != null) {
		        										JSONObject location = position.optJSONObject("location");
		        										if (location != null) {
		        											JSONArray coordinates = location.optJSONArray("coordinates");
		        											// org.json's optDouble returns NaN for a missing or
		        											// non-numeric element, so both entries must be
		        											// numbers; setLocation gets element 1 first and
		        											// element 0 second.
		        											if (coordinates != null && !Double.isNaN(coordinates.optDouble(0)) && !Double.isNaN(coordinates.optDouble(1))) {
			            										DialogMap dialog = new DialogMap(getActivity());
			            										dialog.setLocation(coordinates.optDouble(1), coordinates.optDouble(0), id);
			            										dialog.show();
			            										return;
		        											}
		        										}
		    										}
													// Any missing level of position, location or
													// coordinates falls through to this not-found toast.
													VojoUIUtils.toast(getActivity(), R.string.alert_error_position_not_found);
													
		    									}
		
		    									protected void handleError(Integer responseCode,
		    											String response) {
													VojoUIUtils.toast(getActivity(), R.string.alert_error_position_not_found);
		    									}
		    								}
	    								);
	        }
        }
	}
	
	private void clickOnSendMessage(View v) {
		// Another user's id opens a chat titled with the saved friend name, or the raw id if none
		// is saved; a null or own id opens the default message screen.
		if (id != null && !id.equals(VojoPrefs.getUserId(getActivity()))) {
			Friend f = Friend.getById(id);
			SendMessageActivity.openActivity(getActivity(), id, f == null ? id : f.name, true);
		} else {
			SendMessageActivity.openActivity(getActivity());
		}
	}
	
	private void clickOnFollow(View v) {
		try {
			// Asks for the opposite of the current state; following changes only when the response
			// arrives.
			NewUserFollowRequest request = new NewUserFollowRequest(getActivity(), id, !following) {

				@Override
				protected void onSuccess(Friend friend, boolean followed) {
					// Following saves the Friend locally so later Friend.getById lookups find it;
					// unfollowing removes the local record.
					following = followed;
					if (following) {
						friend.friend = true;
						friend.save();
					} else {
						Friend.remove(ProfileFragment.this.id);
					}
					updateFollowingButton();

					// The toast text is formatted with the name currently in the header title.
					String toastText = ProfileFragment.this.getString(following ? 
							R.string.notification_friend_added : 
							R.string.notification_friend_removed, title.getText());

					VojoUIUtils.toast(getActivity(), toastText);
				}

				@Override
				protected void onFailed(RequestResult result) {
					VojoUIUtils.notConnected(getActivity());
				}
				
			};
			request.execute();
		} catch (NoUserIdException e) {
			VojoUIUtils.userNotFound(getActivity());
		}
	}
	
	private void clickOnHorizontalItem(int position) {
		ProfileHorizontalItem item = hAdapter.getItem(position);
		item.execute(getActivity(), id);
	}
	
	@Override
	protected boolean reuse() {
		return true;
	}

	private class MessageBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Only CheckinItem parcels are inserted, at index 0 with no duplicate check; other
			// extras are ignored.
			Parcelable msg = intent.getParcelableExtra("Checkin.bc.ex.msg");
			if (msg instanceof CheckinItem) {
				CheckinItem message = (CheckinItem) msg;
				adapter.insert(message, 0);
				adapter.notifyDataSetChanged();
			} 
		}
	}
}
