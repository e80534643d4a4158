/*
 * A stat tile of the profile grid, holding a count, a label, an icon and a background color.
 * execute dispatches on the tile type: most types fetch that user's data and open a list or
 * summary screen, or show a toast when the result is empty or the request fails. BADGE opens the
 * stamp list without a request, and EMPTY does nothing.
 */
package es.valridor.vojo.ui.profile;

import android.app.Activity;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.TrackSection;
import es.valridor.vojo.model.Way;
import es.valridor.vojo.requests.ImageListRequest;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.requests.TracksRequest;
import es.valridor.vojo.requests.TripListRequest;
import es.valridor.vojo.requests.UserFriendList;
import es.valridor.vojo.ui.stamp.StampListActivity;
import es.valridor.vojo.ui.tracker.TrackerSummaryActivity;
import es.valridor.vojo.ui.way.WayListActivity;
import es.valridor.vojoapp.R;

import java.util.List;

public class ProfileHorizontalItem {

	/**
	 * Starts at 0 and is set by whoever owns the tile, such as the profile's summary callback.
	 */
	public long count;
	public String regularText;
	public int icon;
	public int background;
	
	private ProfileType type;

	public enum ProfileType {
		TRACKER,
		TRAVEL,
		PHOTOS,
		BADGE,
		FRIENDS,
		EMPTY
	};
	
	public ProfileHorizontalItem(ProfileType type, int iconId, String regular, int background) {
		this.type = type;
		this.icon = iconId;
		// A label "km" is stored as " km".
		this.regularText = " "+regular;
		this.background = background;
		this.count = 0;
	}

	public void execute(Activity c, String id) {

		// EMPTY falls to default and does nothing.
		switch (type) {
		case TRACKER:
			requestTracks(c, id);
			break;
		case TRAVEL:
			requestTrip(c, id);
			break;
		case PHOTOS:
			requestImages(c, id);
			break;
		case BADGE:
			// Opens the stamp list with no user id and no request.
			StampListActivity.openActivity(c);
		break;
		case FRIENDS:
			requestFriends(c, id);
			break;
		default:
			break;
		}
	}

	// http request methods

	private void requestTrip(final Activity context, String id) {

		TripListRequest request = new TripListRequest(context, id) {

			protected void onTripListRequest(String id, Way[] trips) {
				// Both a null array and a zero-length one count as no trips.
				if (trips == null || trips.length == 0) {
					VojoUIUtils.toast(context, R.string.alert_error_profile_trips_not_found);
				} else {
					WayListActivity.openActivity(context, id, trips);
				}
			}

			protected void onFailedTripListRequest(RequestResult result) {
				VojoUIUtils.toast(context, R.string.alert_error_not_connected);
			}
		};
		request.execute();  
	}

	private void requestTracks(final Activity context, String id) {
		TracksRequest request = new TracksRequest(context, id, true) {

			protected void onSuccess(String id, TrackSection[] tracks) {
				if (tracks == null || tracks.length == 0) {
					VojoUIUtils.toast(context, R.string.alert_error_profile_trips_not_found);
				} else {
					// Only the first track section is passed to the summary screen.
					TrackerSummaryActivity.openActivity(context, tracks[0]);
				}
			}

			protected void onFailed(RequestResult result) {
				VojoUIUtils.toast(context, R.string.alert_error_not_connected);
			}
		};
		request.execute();
	}

	private void requestImages(final Activity context, String id) {
		// The request constructor can throw NoUserIdException, which is reported as user not
		// found.
		try {
			ImageListRequest request = new ImageListRequest(context, id) {

				protected void onSuccess(String id, String[] images, long lastElement) {
					if (images == null || images.length == 0) {
						VojoUIUtils.toast(context, R.string.alert_error_profile_images_not_found);
					} else {
						ProfileListImagesActivity.openActivity(context, id, images);
					}
				}

				protected void onFailed(RequestResult result) {
					VojoUIUtils.toast(context, R.string.alert_error_not_connected);
				}
			};
			request.execute();
		} catch (NoUserIdException e) {
			VojoUIUtils.userNotFound(context);
		}
	}

	private void requestFriends(final Activity context, final String id) {
		UserFriendList friendList = new UserFriendList(context, id) {
			@Override
			protected void onSuccess(List<Friend> friends) {
				// A null list and an empty list both give the not-found toast.
				if (friends == null || friends.size() == 0) {
					VojoUIUtils.toast(context, R.string.alert_error_profile_friends_not_found);
				} else {
					FriendsListActivity.openActivity(context, id, friends);
				}
			}

			@Override
			protected void onFailed(RequestResult result) {
				VojoUIUtils.toast(context, R.string.alert_error_not_connected);
			}
		};
		friendList.execute();
	}

}
