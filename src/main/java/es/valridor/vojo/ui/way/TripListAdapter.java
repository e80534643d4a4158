/*
 * Turns Way items into saved-trip rows for a ListView, with extra controls when the list belongs
 * to the current user. Ownership is decided once in the constructor, and owner rows get a delete
 * button and an action button. The action button reads "finish" for the trip whose id matches the
 * trip id stored in VojoPrefs and "redo" for every other trip. Finish and redo clicks go to the
 * TripListener. A delete asks for confirmation, sends a DeleteTripRequest, and on success removes
 * the matching Way from the adapter. The parent ListView is captured on the first getView so click
 * handlers can map a button back to its row.
 */
package es.valridor.vojo.ui.way;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Media;
import es.valridor.vojo.model.Way;
import es.valridor.vojo.requests.DeleteTripRequest;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

public class TripListAdapter extends ArrayAdapter<Way> {

    /**
     * Stays false when userId is null, so rows then get no trip controls.
     */
    public boolean isOwnTrip = false;
    private TripListener listener;
    /**
     * Filled in lazily by getView; the action click handler does nothing until this is set.
     */
    private ListView listview = null;

    public TripListAdapter(Context c, String userId, TripListener listener) {
        super(c, R.layout.cell_way);
        if (userId != null) {
            isOwnTrip = VojoApp.isOwner(userId);
        }
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a ListView parent is kept, because getPositionForView and header counts are needed
        // to turn a clicked view back into an item.
        if (listview == null && parent instanceof ListView) {
            listview = (ListView) parent;
        }

        Way w = getItem(position);
        // Runs on every bind, before any field of the Way is read for display.
        w.loadServerInfo();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_way_saved, parent, false);
            // Listeners are attached only when a row is inflated, so recycled rows keep them. They
            // therefore look up the row at click time instead of capturing the item, since the row
            // may since have been bound to another Way.
            if (isOwnTrip) {
                convertView.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        clickOnDeleteTrip(v);
                    }
                });
                convertView.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listview != null) {
                            int position = listview.getPositionForView(v);
                            if (position != ListView.INVALID_POSITION) {
                                // The list position includes header rows, so the header count is
                                // subtracted to get the adapter index; with one header, list
                                // position 3 is item 2.
                                position -= listview.getHeaderViewsCount();
                                Way w = getItem(position);
                                if (w != null) {
                                    // Rechecked at click time because the stored trip id may have
                                    // changed since the row was bound.
                                    boolean current = w.tripId != null && w.tripId
                                            .equals(VojoPrefs.getTripId(getContext()));
                                    if (current) {
                                        clickOnFinish(w);
                                    } else {
                                        clickOnRedo(w);
                                    }
                                }

                            }
                        }
                    }
                });
            } else {
                // isOwnTrip is fixed for the adapter's lifetime, so recycled rows never need the
                // toolbar shown again.
                convertView.findViewById(R.id.toolbar).setVisibility(View.GONE);
            }
        }

        if (isOwnTrip) {
            TextView action = (TextView) convertView.findViewById(R.id.action);
            // Both buttons carry the trip id as a tag; the delete handler reads it from there.
            action.setTag(w.tripId);
            convertView.findViewById(R.id.action_delete).setTag(w.tripId);
            boolean current =
                    w.tripId != null && w.tripId.equals(VojoPrefs.getTripId(getContext()));
            action.setText(current ? R.string.toolbar_trip_finish : R.string.toolbar_trip_redo);
            action.setBackgroundResource(current ? R.drawable.bg_button_dark_outline_white
                    : R.drawable.bg_button_dark_outline_green);
        }
        TextView title = (TextView) convertView.findViewById(R.id.way_title);
        TextView first = (TextView) convertView.findViewById(R.id.way_start);
        TextView last = (TextView) convertView.findViewById(R.id.way_end);
        TextView date = (TextView) convertView.findViewById(R.id.way_date);
        TextView stages = (TextView) convertView.findViewById(R.id.way_stages);
        TextView distance = (TextView) convertView.findViewById(R.id.way_distance);

        title.setText(w.title);
        first.setText(w.first);
        // The end place is blanked when it is missing or equals the start, for example on a trip
        // that ends where it began.
        if (w.last != null && !w.last.equals(w.first)) {
            last.setText(w.last);
        } else {
            last.setText("");
        }
        date.setText(VojoUtil.simpleDay(w.tripDate));
        stages.setText(getContext().getString(R.string.way_stages_with_param, w.count));
        distance.setText(getContext()
                .getString(R.string.km_with_param, VojoUtil.toKilometers(w.distance)));

        ImageView iv = (ImageView) convertView.findViewById(R.id.cell_way_image);
        // Shows the Way's first image, or a default picture when it has none.
        if (w.getImages().size() > 0) {
            iv.setImageDrawable(((Media) w.getImages().get(0)).getDrawable(getContext()));
        } else {
            iv.setImageResource(R.drawable.default_poi_image);
        }
        return convertView;
    }

    private void clickOnDeleteTrip(View v) {
        // A row whose trip id was null has a null tag, so the click does nothing.
        if (v.getTag() != null) {
            final String tripId = v.getTag().toString();
            FeedbackDialog.black(getContext(), R.drawable.feedback_delete,
                    R.string.feedback_route_delete_title, 0, R.string.feedback_route_delete_ok,
                    R.string.btn_cancel, new FeedbackDialog.FeedbackListenerAdapter() {
                        @Override
                        public void onClick(FeedbackDialog d, boolean back, boolean ok) {
                            // Cancel or back leaves the trip untouched.
                            if (ok) {
                                try {
                                    DeleteTripRequest request =
                                            new DeleteTripRequest(getContext(), tripId) {
                                                @Override
                                                protected void onSuccess(String trip,
                                                        boolean deleted) {
                                                    if (deleted) {
                                                        // Removes only the first Way whose tripId matches
                                                        // the deleted trip, then stops.
                                                        for (int i = 0; i < getCount(); i++) {
                                                            Way w = getItem(i);
                                                            if (trip.equals(w.tripId)) {
                                                                remove(w);
                                                                break;
                                                            }
                                                        }
                                                        notifyDataSetChanged();
                                                    }
                                                }

                                                @Override
                                                protected void onFailed(RequestResult result) {
                                                    // Every failed request is reported as a connection
                                                    // problem.
                                                    VojoUIUtils.notConnected(getContext());
                                                }
                                            };
                                    request.execute();
                                } catch (NoUserIdException e) {
                                    VojoUIUtils.userNotFound(getContext());
                                }
                            }
                        }
                    });
        }
    }

    private void clickOnRedo(Way w) {
        // With no listener, finish and redo clicks are ignored.
        if (listener != null) {
            listener.redoTrip(w._id, w.name, w.tripId);
        }
    }

    private void clickOnFinish(Way w) {
        if (listener != null) {
            listener.finishTrip(w._id, w.name, w.tripId);
        }
    }

    /**
     * Each callback receives the Way's _id, its name and its trip id.
     */
    public static interface TripListener {
        void finishTrip(String wayId, String wayName, String tripId);

        void redoTrip(String wayId, String wayName, String tripId);
    }
}
