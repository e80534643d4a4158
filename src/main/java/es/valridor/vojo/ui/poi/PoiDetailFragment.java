/*
 * Builds the detail view as an ExpandableListView. A header holds the title, subtitle, an image
 * carousel and an add-to-route toggle; a footer loads more comments. The point comes either from
 * the activity's id extra in onCreateView or from doRefresh. The activity pushes results back
 * through doRefresh, insertComment and closePromoDialog. All groups are expanded and group clicks
 * are consumed, so they stay open. Comment children open a comment dialog, and offer children open
 * an OfferDialog whose check-in goes back to the activity.
 */
package es.valridor.vojo.ui.poi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.ui.CyclingScrollView;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.db.WritableDatabaseHelper;
import es.valridor.vojo.model.Comment;
import es.valridor.vojo.model.Media;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.requests.PoiCommentListRequest;
import es.valridor.vojo.requests.PoiImageListRequest;
import es.valridor.vojo.ui.RemoteMediaCyclingScrollViewBuilder;
import es.valridor.vojo.ui.comments.CommentDialog;
import es.valridor.vojo.ui.comments.SendCommentActivity;
import es.valridor.vojoapp.R;

public class PoiDetailFragment extends Fragment implements
        android.view.View.OnClickListener {

    private ExpandableListView listView;
    private PoiDetailListAdapter adapter;
    private PointOfInterest poi;

    private View header;

    private View footer;

    private ImageView addButton;

    /**
     * Set in onDestroy so doRefresh ignores callbacks from requests that finish after the fragment
     * is gone.
     */
    private boolean destroyed = false;
    private CyclingScrollView cycleScroll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated root is itself the ExpandableListView, so it doubles as listView.
        ExpandableListView rootView = (ExpandableListView) inflater.inflate(
                R.layout.include_poi_detail, container, false);

        header = inflater.inflate(R.layout.include_poi_detail_header, container,
                false);
        (header.findViewById(R.id.share_poi_layout))
                .setBackgroundResource(R.drawable.bg_button_toolbar);

        addButton = (ImageView) header.findViewById(R.id.addPoi);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleAdd();

            }
        });
        footer = inflater.inflate(R.layout.include_footer, container, false);

        listView = rootView;
        listView.addHeaderView(header);
        listView.addFooterView(footer);

        cycleScroll = (CyclingScrollView) listView
                .findViewById(R.id.cyclingScrollView);

        // When doRefresh has not supplied a point yet, it is looked up from the activity's intent;
        // any failure is printed and poi stays null.
        if (poi == null) {
            try {
                String poiId = getActivity().getIntent().getExtras()
                        .getString(PoiDetailActivity.EXTRA_POI_ID);
                this.poi = PointOfInterest.find(poiId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The add icon shows whether the point is already stored in the local route database.
        if (WritableDatabaseHelper.getInstance().isPoiAdded(poi)) {
            addButton.setImageResource(R.drawable.ic_menu_newpoi_selected);
        } else {
            addButton.setImageResource(R.drawable.ic_menu_newpoi);
        }
        setupListViewAdapter(this.poi);

        footer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadCommentsList(true);
            }
        });

        // The initial load passes showWait false, so it always requests comments and never opens
        // the compose screen.
        loadCommentsList(false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.destroyed = true;
    }

    /**
     * Adds the point to the route, or removes it. The icon and toast change only when storePoi
     * returns true or the removal affects at least one row.
     */
    protected void toggleAdd() {
        if (!WritableDatabaseHelper.getInstance().isPoiAdded(poi)) {
            if (WritableDatabaseHelper.getInstance().storePoi(poi)) {
                addButton.setImageResource(R.drawable.ic_menu_newpoi_selected);
                VojoUIUtils.toast(getActivity(),
                        getString(R.string.alert_poi_added_to_the_route,
                                poi.name));
            }
        } else {
            long rows = WritableDatabaseHelper.getInstance().removePoi(poi);
            if (rows > 0L) {
                addButton.setImageResource(R.drawable.ic_menu_newpoi);
                VojoUIUtils.toast(getActivity(),
                        getString(R.string.alert_poi_removed_from_the_route,
                                poi.name));
            }
        }
    }

    /**
     * Both fields are set by the last offer child click: onClick uses promo to start check-in, and
     * closePromoDialog dismisses offerDialog.
     */
    private OfferDialog offerDialog;
    private Promo promo;

    /**
     * Replaces poi, builds a new adapter, wires the child clicks, expands every group and fills
     * the header.
     */
    private void setupListViewAdapter(PointOfInterest pointOfInterest) {
        this.poi = pointOfInterest;

        adapter = new PoiDetailListAdapter((VojoActivity) getActivity(), poi);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                boolean handled = false;
                // Children of other groups return false, leaving the click to default list
                // handling.
                if (groupPosition == PoiDetailListAdapter.GROUP_COMMENTS) {
                    Comment c = (Comment) adapter.getChild(groupPosition,
                            childPosition);
                    CommentDialog dialog = new CommentDialog(getActivity());
                    dialog.setComment(c);
                    dialog.show();
                    handled = true;
                } else if (groupPosition == PoiDetailListAdapter.GROUP_OFFER) {
                    offerDialog = new OfferDialog(getActivity(),
                            PoiDetailFragment.this);
                    promo = adapter.getPromo(childPosition);
                    offerDialog.setOffer(poi, promo);
                    offerDialog.show();
                    handled = true;
                }
                return handled;
            }
        });
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
        // Returning true consumes every group click, so the groups expanded above cannot collapse.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                return true;
            }
        });

        // With a null point, the title, header texts and image request are skipped.
        if (poi != null) {
            if (getActivity() instanceof VojoActivity) {
                getActivity().setTitle(poi.name);
            }

            requestPoiImages();

            // Title
            TextView poiTitle = ((TextView) header.findViewById(R.id.title));
            poiTitle.setText(poi.name);

            // Subtitle
            TextView poiSubtitle = ((TextView) header
                    .findViewById(R.id.subtitle));
            poiSubtitle.setText(poi.getCategoryName());
        }

    }

    /**
     * On failure, the carousel gets a one-element array whose only entry is null.
     */
    private void requestPoiImages() {
        PoiImageListRequest request = new PoiImageListRequest(getActivity(),
                poi.id) {

            @Override
            protected void onSuccess(Media[] images) {
                cycleScroll.setViewBuilder(
                        new RemoteMediaCyclingScrollViewBuilder(PoiDetailFragment.this.getActivity(),
                                images));

            }

            @Override
            protected void onFailed(RequestResult result) {
                cycleScroll.setViewBuilder(
                        new RemoteMediaCyclingScrollViewBuilder(PoiDetailFragment.this.getActivity(),
                                new Media[1]));
            }
        };
        request.execute();

    }

    @Override
    public void onResume() {
        super.onResume();
        cycleScroll.onResume();
    }

    /**
     * Repaints the check-in and like state, then hands the point to the adapter. userLikes picks
     * the icons: 1 selects like only, -1 selects dislike only, and 0 leaves both plain. These
     * views are looked up through the activity, not the header.
     */
    public void doRefresh(PointOfInterest poi) {

        if (destroyed) {
            return;
        }

        this.poi = poi;
        int shareLayoutResource;
        if (this.poi.userCheckin > 0) {
            shareLayoutResource = R.drawable.bg_button_solid_green;
        } else {
            shareLayoutResource = R.drawable.bg_button_toolbar;
        }
        (getActivity().findViewById(R.id.share_poi_layout))
                .setBackgroundResource(shareLayoutResource);

        int likeDrawableId;
        if (this.poi.userLikes > 0) {
            likeDrawableId = R.drawable.ic_menu_like_selected;
        } else {
            likeDrawableId = R.drawable.ic_menu_like;
        }

        int dislikeDrawableId;
        if (this.poi.userLikes < 0) {
            dislikeDrawableId = R.drawable.ic_menu_dislike_selected;
        } else {
            dislikeDrawableId = R.drawable.ic_menu_dislike;
        }

        ((ImageView) getActivity().findViewById(R.id.poi_dislike))
                .setImageResource(dislikeDrawableId);

        ((ImageView) getActivity().findViewById(R.id.poi_like))
                .setImageResource(likeDrawableId);

        if (adapter != null) {
            adapter.setPoi(poi);
            adapter.notifyDataSetChanged();
        }

    }

    public void closePromoDialog() {
        if (offerDialog != null && offerDialog.isShowing()) {
            offerDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        cycleScroll.onPause();
    }

    /**
     * A footer tap (showWait true) opens the compose screen while adapter.comments is still null.
     * Otherwise, a page of comments is requested, and setSkip receives the adapter's child count
     * for group 4.
     */
    private void loadCommentsList(final boolean showWait) {
        if (showWait && adapter.comments == null) {
            SendCommentActivity.openActivity(getActivity(),
                    PoiDetailActivity.REQUEST_CODE_COMMENT_POI);
        } else {
            PoiCommentListRequest request = new PoiCommentListRequest(
                    getActivity(), poi) {

                @Override
                protected void onPoiCommentsRequest(Comment[] items,
                        long lastElement) {
                    // An empty page toasts "no more comments" only for a footer tap, not for the
                    // initial silent load.
                    if (items != null && items.length != 0) {
                        for (Comment item : items) {
                            adapter.addComment(item);
                        }
                    } else {
                        if (showWait) {
                            VojoUIUtils.toast(PoiDetailFragment.this.getActivity(),
                                    R.string.notification_no_more_comments);
                        }
                    }

                    // The footer label switches to "view more" once the adapter holds at least one
                    // comment.
                    if (adapter.comments != null
                            && adapter.comments.size() > 0) {
                        ((TextView) footer
                                .findViewById(R.id.more_comments))
                                .setText(R.string.comments_view_more);
                    }
                }

                @Override
                protected void onFailedPoiCommentsRequest(RequestResult result) {
                }
            };
            request.setSkip(adapter.getChildrenCount(4));
            request.execute(showWait);
        }
    }

    public PoiDetailListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Called by the activity after a successful post; the footer label changes because the list is
     * no longer empty.
     */
    void insertComment(Comment comment) {
        ((TextView) footer.findViewById(R.id.more_comments))
                .setText(R.string.comments_view_more);
        adapter.insertComment(comment);
    }

    /**
     * This fragment is passed to each OfferDialog it creates. The click starts check-in for the
     * remembered promo, and the result reaches the activity under REQUEST_CODE_CHECKIN_PROMO.
     */
    @Override
    public void onClick(View v) {
        if (promo != null) {
            CheckinMessageActivity.openActivity(PoiDetailFragment.this
                    .getActivity(),
                    PoiDetailActivity.REQUEST_CODE_CHECKIN_PROMO, poi, promo);
        }
    }
}
