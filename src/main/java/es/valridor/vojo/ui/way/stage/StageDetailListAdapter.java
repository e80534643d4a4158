/*
 * Supplies an expandable list with the detail sections of one stage: text blocks, an elevation
 * graph, an embedded map, offer and POI counters, stopping places and comments. The group position
 * picks both the data that getChild returns and the view builder that getChildView calls, and
 * getChildrenCount decides how many rows each group shows. Comments arrive from outside through
 * addComment and insertComment. The offer counter is filled lazily: drawing its row starts a
 * background POI request, and the callbacks update noffers and refresh the list. The adapter, its
 * request callbacks and the map share one Activity and must be used from the UI thread.
 */
package es.valridor.vojo.ui.way.stage;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import es.valridor.lib.lang.TString;
import es.valridor.lib.location.TBoundingBox;
import es.valridor.lib.location.TLocation;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.ui.RemoteImageView;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.mapsforge.VojoMapView;
import es.valridor.vojo.model.Comment;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.requests.PoiListWithin;
import es.valridor.vojo.ui.map.StageLayer;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Eight fixed group positions, 0 to 7, are each handled by a switch in getChild, getChildView and
 * getChildrenCount, so a new section must be added to all three and to getGroupCount.
 */
public class StageDetailListAdapter extends BaseExpandableListAdapter {
    /**
     * Position 3 has no named constant and shows the elevation profile in every switch below.
     */
    public static final int GROUP_DESCRIPTION = 0;
    public static final int GROUP_ADVICES = 1;
    public static final int GROUP_WARNING = 2;
    public static final int GROUP_MAP = 4;
    public static final int GROUP_OFFERS_POIS = 5; // offers first, then the rest of pois
    public static final int GROUP_STOPPING_PLACES = 6;
    public static final int GROUP_COMMENTS = 7;

    /**
     * Size passed to TBoundingBox when building the area searched for offers around the user's
     * fixed location.
     */
    public static final double DISTANCE_10KM = 10000;

    private Activity activity;
    private LayoutInflater inflater;
    private Stage stage;
    /**
     * Created lazily by addComment or insertComment, so it stays null until the first comment
     * arrives, and readers must check for null.
     */
    public List<Comment> comments;
    private String wayId;
    /**
     * Set only when the map row is first inflated, so getVojoMapView returns null until the map
     * group has been drawn.
     */
    private VojoMapView vmap;

    /**
     * A value of -1 means the count has not been computed yet. getChild and the counter row clamp
     * it to 0 for display.
     */
    private int noffers = -1, npois = -1;
    /**
     * 0 means no request has been made. Long.MAX_VALUE marks a request in flight, and it stays
     * that way after a success. Any other value is the earliest time a failed request may be
     * retried.
     */
    private long lastRemotePoisRequest = 0;

    /**
     * The layout inflater comes from the activity, and wayId selects the downloaded tile layer
     * used by the map row.
     */
    public StageDetailListAdapter(Activity act, Stage stage, String wayId) {
        this.activity = act;
        this.stage = stage;
        this.inflater = act.getLayoutInflater();
        this.wayId = wayId;
    }

    /**
     * Swaps the stage without calling notifyDataSetChanged. A map row that was already built keeps
     * the old stage's route.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Appends a comment unless one with the same id exists. In that case the stored one is updated
     * in place and no refresh is requested.
     */
    public void addComment(Comment comment) {
        boolean found = false;
        if (comments == null) {
            comments = new ArrayList<Comment>();
        }
        // Matching uses equals on id, so every comment must have a non-null id.
        for (Comment c: comments) {
            if (c.id.equals(comment.id)) {
                found = true;
                c.update(comment);
                break;
            }
        }
        if (!found) {
            comments.add(comment);
            notifyDataSetChanged();
        }
    }

    /**
     * Same as addComment, but a new comment goes to index 0, so it is shown first.
     */
    public void insertComment(Comment comment) {
        boolean found = false;
        if (comments == null) {
            comments = new ArrayList<Comment>();
        }
        for (Comment c: comments) {
            if (c.id.equals(comment.id)) {
                found = true;
                c.update(comment);
                break;
            }
        }
        if (!found) {
            comments.add(0, comment);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns 0 while the comment list has not been created.
     */
    public int getCommentsSize() {
        int n = 0;
        if (comments != null) {
            n = comments.size();
        }
        return n;
    }

    public VojoMapView getVojoMapView() {
        return vmap;
    }

    /**
     * Gives the model object behind a row. The offers and POIs group returns Integer counts, with
     * child 0 for offers and child 1 for POIs, and the map group returns null.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object o = null;
        switch (groupPosition) {
            case GROUP_DESCRIPTION:
                o = stage.description;
                break;
            case GROUP_ADVICES:
                o = stage.getAdvices()[childPosition];
                break;
            case GROUP_WARNING:
                o = stage.getWarnings()[childPosition];
                break;
            case 3:
                o = stage;
                break;
            case GROUP_MAP:
                o = null;
                break;
            case GROUP_OFFERS_POIS:
                if (childPosition == 0) {
                    // Clamped so a count of -1 (not yet computed) is returned as 0.
                    o = Math.max(noffers, 0);
                } else {
                    o = Math.max(npois, 0);
                }
                break;
            case GROUP_STOPPING_PLACES:
                o = stage.getStoppingPlaces().get(childPosition);
                break;
            case GROUP_COMMENTS:
                // Returns null if no comment was ever added, although getChildrenCount reports 0
                // rows in that case.
                o = comments == null? null : comments.get(childPosition);
                break;
        }
        return o;
    }

    /**
     * Every child id is 0 and hasStableIds is false, so the list cannot track rows by id.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Sends each group to its own builder. getChildType returns the group position, so a recycled
     * convertView always comes from the same group and already has the matching layout.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        View v = null;
        switch(groupPosition) {
            case GROUP_DESCRIPTION:
                v = getDescriptionView(groupPosition, childPosition,
                        isLastChild, convertView, parent);
                break;
            case GROUP_ADVICES:
                v = getAdvicesView(groupPosition, childPosition,
                        isLastChild, convertView, parent);
                break;
            case GROUP_WARNING:
                v = getWarningView(groupPosition, childPosition,
                        isLastChild, convertView, parent);
                break;
            case 3:
                v = getHeightsView(groupPosition, childPosition,
                        isLastChild, convertView, parent);
                break;
            case GROUP_MAP:
                v = getMapView(groupPosition, childPosition,
                        isLastChild, convertView, parent);
                break;
            case GROUP_OFFERS_POIS:
                v = getStageDetailOffersAndPois(groupPosition, childPosition,
                        isLastChild, convertView, parent);
                break;
            case GROUP_STOPPING_PLACES:
                v = getStoppingPlacesView(groupPosition, childPosition,
                        isLastChild, convertView, parent);
                break;
            case GROUP_COMMENTS:
                v = getCommentsView(groupPosition, childPosition,
                        isLastChild, convertView, parent);
                break;
        }
        return v;
    }

    /**
     * Inflates a header for advices and warnings only when their arrays are non-empty, for
     * stopping places only when that list is non-empty, and always for comments.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View v = null;
        switch(groupPosition) {
            case GROUP_ADVICES:
                if (stage.getAdvices().length > 0) {
                    v = inflater.inflate(R.layout.group_header_advices, parent, false);
                }
                break;
            case GROUP_WARNING:
                if (stage.getWarnings().length > 0) {
                    v = inflater.inflate(R.layout.group_header_warnings, parent, false);
                }
                break;
            case GROUP_OFFERS_POIS:
                TextView tv = (TextView) inflater.inflate(R.layout.group_header, parent, false);
                tv.setText(R.string.empty_string);
                break;
            case GROUP_STOPPING_PLACES:
                if (stage.getStoppingPlaces().size() > 0) {
                    v = inflater.inflate(R.layout.group_header, parent, false);
                    ((TextView)v).setText(R.string.stage_title_stop);
                }
                break;
            case GROUP_COMMENTS:
                v = inflater.inflate(R.layout.group_header, parent, false);
                ((TextView)v).setText(R.string.stage_title_comments);
                break;
        }
        // Groups with no header get a zero-size view marked GONE, because the list expects a
        // non-null View from every group.
        if (v == null) {
            // return a dummy view if it is null
            v = new View(activity);
            v.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * With no stage set, every group reports zero rows, so nothing is built from a null stage.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int n = 0;
        if (stage == null) {
            return n;
        }
        switch(groupPosition) {
            case GROUP_DESCRIPTION:
                // The description shows as one row unless it is exactly the empty string. A null
                // description still counts as one row.
                n = "".equals(stage.description) ? 0 : 1;
                break;
            case GROUP_ADVICES:
                // Compared by identity with the shared TString.EMPTY_ARRAY. Any other array, even
                // an empty one, reports its own length.
                n = stage.getAdvices() == TString.EMPTY_ARRAY ? 0 : stage.getAdvices().length;
                break;
            case GROUP_WARNING:
                n = stage.getWarnings() == TString.EMPTY_ARRAY ? 0 : stage.getWarnings().length;
                break;
            // The elevation group and the map group always have exactly one row.
            case 3:
                n = 1;
                break;
            case GROUP_MAP:
                n = 1;
                break;
            case GROUP_OFFERS_POIS:
                n = 2;
                break;
            case GROUP_STOPPING_PLACES:
                n = stage.getStoppingPlaces().size();
                break;
            case GROUP_COMMENTS:
                n = comments == null ? 0 : comments.size();
                break;
        }
        return n;
    }

    /**
     * Must match the highest group position plus one, since getChildTypeCount reuses it as the
     * number of view types.
     */
    @Override
    public int getGroupCount() {
        return 8;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Only offer/POI counters, comments, stopping places and the map row react to clicks; the text
     * and graph rows do not.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return groupPosition == GROUP_OFFERS_POIS
                || groupPosition == GROUP_COMMENTS
                || groupPosition == GROUP_STOPPING_PLACES
                || groupPosition == GROUP_MAP;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return stage;
    }

    /**
     * Row view type equals the group position (0 to 7), which stays below getChildTypeCount of 8.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public int getChildTypeCount() {
        return getGroupCount();
    }

    /**
     * Fills a comment row with the avatar (falling back to the default avatar drawable), the name,
     * the text, a full human-readable date and the like count.
     */
    private View getCommentsView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_comments, parent, false);
        }
        // Relies on getChildrenCount returning 0 while comments is null, so the cast value is
        // never null here.
        Comment comment = (Comment) getChild(groupPosition, childPosition);
        RemoteImageView image = (RemoteImageView)convertView
                .findViewById(R.id.profilePicture);
        image.setBackgroundUrl(comment.getUserPicture(), R.drawable.default_user_avatar);

        ((TextView)convertView.findViewById(R.id.userName))
                .setText(comment.userName);
        ((TextView)convertView.findViewById(R.id.comment))
                .setText(comment.text);
        ((TextView)convertView.findViewById(R.id.date))
                .setText(VojoUtil.humanFullDate(activity, comment.time));

        ((TextView)convertView.findViewById(R.id.likes))
                .setText(Integer.toString(comment.nlikes));

        return convertView;
    }

    /**
     * The map is configured only when the row is first inflated. A recycled map row is returned as
     * is, with the route and bounds it was built with.
     */
    private View getMapView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
        // Draws the stage polyline with its colour and start marker, then fits the view to the
        // polyline's bounding box.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.include_map_cell, parent, false);
            vmap = (VojoMapView) convertView.findViewById(R.id.map);
            vmap.setDownloadedMapTileLayer(wayId);
            StageLayer sl = new StageLayer(activity, stage.bbpolyline,
                    stage.drawableColor, stage.drawableStartMarker);
            vmap.addLayer(sl);
            vmap.setBoundingBox(stage.bbpolyline.getBoundingBox());
            // Turned into a static preview that neither reacts to input nor centres on or follows
            // the user. onResume is called because the map lives inside a list row rather than a
            // lifecycle-managed screen.
            vmap.setEnabled(false);
            vmap.setCenterUser(false);
            vmap.setFollowUser(false);
            vmap.onResume();
            convertView.setFocusable(false);
        }
        return convertView;
    }

    private View getWarningView(int groupPosition, int childPosition,
                                boolean isLastChild, View convertView, ViewGroup parent) {
        return getSimpleTextCell(convertView, groupPosition, childPosition, false, parent);
    }

    private View getAdvicesView(int groupPosition, int childPosition,
                                boolean isLastChild, View convertView, ViewGroup parent) {
        return getSimpleTextCell(convertView, groupPosition, childPosition, false, parent);
    }

    /**
     * Description rows pass true and get no title icon, while advice and warning rows pass false
     * and get the clock icon.
     */
    private View getDescriptionView(int groupPosition, int childPosition,
                                    boolean isLastChild, View convertView, ViewGroup parent) {
        return getSimpleTextCell(convertView, groupPosition, childPosition, true, parent);
    }

    /**
     * Splits a string into an optional title and an HTML body at the first '|'.
     */
    private View getSimpleTextCell(View convertView, int groupPosition, int childPosition,
                                   boolean showIcon, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_stage_simple_text, parent, false);
        }

        String description = (String) getChild(groupPosition, childPosition);
        // The limit of 2 keeps later pipes in the body. For example "Water|Fill up|here" gives
        // title "Water" and body "Fill up|here", while "No pipe" gives a null title and the whole
        // string as body.
        String parts[] = description.split("\\|", 2);
        String title = parts.length >= 2 ? parts[0] : null;
        String text =  parts.length >= 2 ? parts[1] : description;

        TextView findViewById = (TextView)convertView.findViewById(R.id.title);
        // When showIcon is false, the clock drawable is placed at the start of the title.
        // Otherwise all compound drawables are cleared, which also removes an icon left on a
        // recycled view.
        if (showIcon == false) {
            Drawable d = ResourcesCompat.getDrawable(activity.getResources(),
                    R.drawable.ic_menu_clock, activity.getTheme());
            findViewById.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        } else {
            findViewById.setCompoundDrawables(null, null, null, null);
        }

        findViewById.setText(title == null ? "" : title);
        // A missing title hides the title view entirely instead of leaving an empty line.
        findViewById.setVisibility(title == null? View.GONE : View.VISIBLE);

        ((TextView)convertView.findViewById(R.id.description))
                .setText(Html.fromHtml(text));


        return convertView;
    }

    /**
     * Builds the two counter rows of the offers and POIs group. Child 0 is the orange-highlighted
     * offers counter with a top margin, and child 1 is the POI counter.
     */
    private View getStageDetailOffersAndPois(int groupPosition, int childPosition,
                                             boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_stage_detail_offers_pois, parent, false);
        }

        int color = R.color.fgcolor_cell_subtitle;
        int iconId = R.drawable.icon_pois;
        int titleId = R.string.stage_title_pois;

        if (childPosition == 0) {
            // Display offers
            color = R.color.stage_offers_highlight;
            iconId = R.drawable.ico_offer_white;
            titleId = R.string.stage_title_offers_and_services;
        }

        convertView.findViewById(R.id.top_margin)
                .setVisibility(childPosition == 0? View.VISIBLE : View.GONE);

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView title = (TextView) convertView
                .findViewById(R.id.title);
        TextView count = (TextView) convertView
                .findViewById(R.id.count);

        icon.setImageResource(iconId);
        if (childPosition == 0) {
            icon.setColorFilter(icon.getContext().getResources().getColor(R.color.orange));
        } else {
            icon.setColorFilter(icon.getContext().getResources().getColor(R.color.fgcolor_menu));
        }

        title.setText(titleId);
        title.setTextColor(parent.getContext().getResources().getColor(color));

        // Computing a count is triggered by drawing its row. The first draw with noffers still -1
        // shows 0 and starts the remote request, whose callback later sets noffers and refreshes
        // the list.
        int n;
        if (childPosition == 0) {
            // Insert promotion count
            if (noffers < 0) {
                requestPoisWithin(title.getContext());
            }
            n = noffers;
        } else {
            if (npois < 0) {
                // The POI count is taken once from the local store, using the bounding box of the
                // stage polyline, and then cached in npois.
                npois = PointOfInterest.listIdsInBoundingBox(stage.bbpolyline.getTBoundingBox(), null).size();
            }
            n = npois;
        }

        // Clamped so an offer count still at -1, for example while the location is unknown, shows
        // 0.
        count.setText(Integer.toString(Math.max(n, 0)));
        count.setTextColor(parent.getContext().getResources().getColor(color));

        return convertView;
    }

    /**
     * Shows a stopping place's name and description, and clears the icon so a recycled row does
     * not keep an old picture.
     */
    private View getStoppingPlacesView(int groupPosition, int childPosition,
                                       boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_stage_stopping_places, parent, false);
        }

        PointOfInterest poi = (PointOfInterest) getChild(groupPosition, childPosition);
        ((TextView)convertView.findViewById(R.id.title)).setText(poi.name);
        ((TextView)convertView.findViewById(R.id.subtitle)).setText(poi.description);

        ((ImageView)convertView.findViewById(R.id.iconPicture)).setImageDrawable(null);

        return convertView;
    }

    /**
     * Rebuilds the elevation graph on every call. Each height entry becomes one (key, value) point
     * in an orange line series with hidden horizontal labels, next to the rise, descent, maximum
     * and minimum labels.
     */
    private View getHeightsView(int groupPosition, int childPosition,
                                boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_stage_height, parent, false);
        }

        // The array is sized by stage.slope.size() and filled from the height entries in ascending
        // key order, since a SparseIntArray keeps its keys sorted.
        GraphView.GraphViewData[] gvd = new GraphView.GraphViewData[stage.slope.size()];
        SparseIntArray h = stage.slope.getHeights();
        for (int i = 0; i < h.size(); ++i) {
            int key = h.keyAt(i);
            int value = h.valueAt(i);
            gvd[i] = new GraphView.GraphViewData(key, value);
        }

        GraphViewSeries.GraphViewSeriesStyle style = new GraphViewSeries.GraphViewSeriesStyle(
                activity.getResources().getColor(R.color.orange), 5);
        GraphView graphView = new LineGraphView(activity, "");
        graphView.addSeries(new GraphViewSeries("description", style, gvd));
        graphView.getGraphViewStyle().setGridColor(activity.getResources().getColor(R.color.white));
        graphView.getGraphViewStyle().setTextSize(
                activity.getResources().getDimension(R.dimen.font_cell_small));
        graphView.setShowHorizontalLabels(false);

        String text = activity.getString(R.string.m_with_param,
                stage.slope.getVerticalRising());
        ((TextView)convertView.findViewById(R.id.vertical_rising)).setText(text);
        text = activity.getString(R.string.m_with_param,
                stage.slope.getVerticalDescent());
        ((TextView)convertView.findViewById(R.id.vertical_descent)).setText(text);
        text = activity.getString(R.string.m_with_param,
                stage.slope.getMaxHeight());
        ((TextView)convertView.findViewById(R.id.max_height)).setText(text);
        text = activity.getString(R.string.m_with_param,
                stage.slope.getMinHeight());
        ((TextView)convertView.findViewById(R.id.min_height)).setText(text);

        // Old graphs are removed first, because a recycled row would otherwise stack one graph per
        // bind.
        FrameLayout fl = (FrameLayout)convertView.findViewById(R.id.graph_container);
        fl.removeAllViews();
        fl.addView(graphView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return convertView;
    }

    /**
     * Asks the server for POIs in an area around the user's fixed location, not the stage, and
     * turns the result, merged with local promotions, into noffers.
     */
    private void requestPoisWithin(Context c) {
        final long now = System.currentTimeMillis();
        final Location center = VojoApp.getFixedLocation();
        // Without a valid location it returns without marking a request, so the next draw of the
        // offers row tries again.
        if (!TLocation.isValid(center)) {
            return;
        }
        // A request is in progress, or the retry time has not come yet
        if (lastRemotePoisRequest != 0 && lastRemotePoisRequest > now) {
            return;
        }

        // Blocks new requests while this one runs. After a success the value is left here, so no
        // further request is made.
        lastRemotePoisRequest = Long.MAX_VALUE;
        final TBoundingBox bb = new TBoundingBox(center, DISTANCE_10KM);
        PoiListWithin request = new PoiListWithin(c, bb, null) {
            @Override
            protected void onPoiRequest(List<PointOfInterest> pois) {
                // findOffers adds local promo POIs that the server list lacks, so the count covers
                // both. With 3 server POIs and 2 local promos, one of them already in the list,
                // noffers becomes 4.
                findOffers(this.c, center, bb, pois);
                int n = pois.size();
                if (n != noffers) {
                    noffers = n;
                    notifyDataSetChanged();
                }
            }
            @Override
            protected void onFailedPoiRequest(RequestResult result) {
                // Search again in a minute from now:
                lastRemotePoisRequest = now + 60000;
                // After a failure only local promotions are counted, and the one-minute delay set
                // above lets a later draw retry the remote request.
                List<PointOfInterest> pois = new ArrayList<PointOfInterest>();
                findOffers(this.c, center, bb, pois);
                int n = pois.size();
                if (n != noffers) {
                    noffers = n;
                    notifyDataSetChanged();
                }
            }
        };
        request.execute(false);
    }

    /**
     * Adds to pois every local promo POI in the box whose id is not already there, and gives each
     * of its promotions the POI's coordinates if they are unset.
     */
    private void findOffers(Context c, Location center, TBoundingBox bb, List<PointOfInterest> pois) {
        List<PointOfInterest> poisLoc = PointOfInterest.listAllPoisInBoundingBox(bb, null, 0);
        for (PointOfInterest poi : poisLoc) {
            if (poi.isPromo()) {
                boolean found = false;
                // Linear search by id, so each promo POI is added at most once even if the server
                // already returned it.
                for (PointOfInterest pp: pois) {
                    if (pp.id.equals(poi.id)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    pois.add(poi);
                }
                List<Promo> promos = Promo.listByPoi(poi.id);
                for (Promo promo : promos) {
                    //TODO manage multiple promotions in the map
                    if (promo.lat == 0 && promo.lng == 0) {
                        // A promotion counts as having no position only when both lat and lng are
                        // exactly 0; it then takes the POI's location and is saved.
                        promo.lat = poi.location.getLatitude();
                        promo.lng = poi.location.getLongitude();
                        promo.save(c);
                    }
                }
            }
        }
    }

}
