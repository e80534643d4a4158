/*
 * Draws a stage's details as an ExpandableListView with a header for images, summary, votes and
 * tracking, grouped rows from StageDetailListAdapter, and a footer that loads more comments. The
 * owning activity sets the stage, way id and view mode before the view is built; after a
 * recreation the stage and way id come back from the saved state. doRefresh and insertComment are
 * how the activity pushes server results into the view. While tracking is running, a TrackUpdater
 * posts itself to a Handler every second to rewrite time, distance and speed; it is stopped on
 * pause and restarted on resume through updateTrackingStatus.
 */
package es.valridor.vojo.ui.way.stage;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.ui.CyclingScrollView;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Comment;
import es.valridor.vojo.model.Media;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.TrackingData;
import es.valridor.vojo.requests.StageCommentListRequest;
import es.valridor.vojo.ui.MediaCyclingScrollViewBuilder;
import es.valridor.vojo.ui.comments.CommentDialog;
import es.valridor.vojo.ui.comments.SendCommentActivity;
import es.valridor.vojo.ui.messages.DialogMap;
import es.valridor.vojo.ui.poi.PoiDetailActivity;
import es.valridor.vojo.ui.poi.PoiListActivity;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

public class StageDetailFragment
            extends Fragment {


    /**
     * The inflated layout is itself the list; header, footer and the adapter's rows all live in
     * it, so findViewById on it also reaches header views.
     */
    private ExpandableListView  rootView;
    private StageDetailListAdapter  adapter;

    private CyclingScrollView   cycleScroll;
    private View                header;
    private View                footer;

    private Stage               stage;

    private TextView            trackTime;
    private TextView            trackDistance;
    private TextView            trackSpeed;

    /**
     * Created in onCreateView with a Handler bound to the thread that builds the view.
     */
    private TrackUpdater        trackUpdater;

    private String              wayId;
    /**
     * True hides the tracker action in the header and the live tracking data.
     */
    private boolean             viewMode;

    public StageDetailFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Restore the fragment's state here
        if (savedInstanceState!=null) {
            // After recreation the stage is looked up again by the saved id; these keys match
            // those written in onSaveInstanceState.
            String stageId  = savedInstanceState.getString("stage._id");
            this.stage      = Stage.find(stageId);
            this.wayId      = savedInstanceState.getString("way._id");
        }

        trackUpdater    = new TrackUpdater(new Handler());
        rootView        = (ExpandableListView) inflater.inflate(R.layout.fragment_stage_detail, container, false);
        // The adapter is built with the stage and way id as they stand here, so setStage must have
        // run, or state been restored, before this point.
        adapter         = new StageDetailListAdapter((StageDetailActivity)getActivity(), stage, wayId);


        // List header
        header = inflater.inflate(R.layout.include_stage_detail_header, rootView, false);
        rootView.addHeaderView(header);

        // List footer
        footer = inflater.inflate(R.layout.include_footer, rootView, false);
        rootView.addFooterView(footer);

        rootView.setAdapter(adapter);


        // Listener una vez se haga click
        rootView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Returning true marks the click as handled; a click in any other group returns
                // false and the list falls back to its default handling.
                if (groupPosition == StageDetailListAdapter.GROUP_COMMENTS) {
                    // Muestra el comentario en un dialog
                    Comment comment = (Comment)adapter.getChild(groupPosition, childPosition);
                    CommentDialog dialog = new CommentDialog(getActivity());
                    dialog.setComment(comment);
                    dialog.show();
                    return true;

                } else if (groupPosition == StageDetailListAdapter.GROUP_MAP) {
                    // Muestra el mapa del trayecto
                    DialogMap dialog = new DialogMap(getActivity());
                    dialog.setStage(wayId, stage);
                    dialog.show();
                    return true;

                } else if (groupPosition==StageDetailListAdapter.GROUP_OFFERS_POIS) {
                    // Cada uno de los elementos del menu de ofertas
                    Integer order = (Integer)adapter.getChild(groupPosition, childPosition);
                    // The child value is an Integer and 0 means the row has nothing to open.
                    // Otherwise the first child opens the offers list and any other child opens
                    // the POI list for this stage.
                    if (order == 0) {
                        // No contiene elementos
                        return true;

                    }else if (childPosition==0) {
                        // Ofertas
                        PoiListActivity.openActivityWithOffers(getActivity(), stage);
                        return true;

                    }else {
                        // PoiList
                        PoiListActivity.openActivityWithPois(getActivity(), stage);
                        return true;
                    }

                }
                else if (groupPosition==StageDetailListAdapter.GROUP_STOPPING_PLACES){
                    // Muestra el detalle del POI
                    PointOfInterest poi = (PointOfInterest) adapter.getChild(groupPosition, childPosition);
                    PoiDetailActivity.openActivity(getActivity(), poi.id);
                    return true;
                }

                return false;
            }
        });


        // Imagenes
        cycleScroll = (CyclingScrollView)rootView.findViewById(R.id.cyclingScrollView);
        // The image carousel is fed the stage's images converted to an array.
        cycleScroll.setViewBuilder(
                new MediaCyclingScrollViewBuilder(getActivity(), stage.getImages().toArray(new Media[0])));


        // Cabecera de datos del trayecto
        WayUIHelper.fillStageSummary(getActivity(), rootView, stage);

        // Expande todos los grupos
        for(int i=0; i < adapter.getGroupCount(); i++)
            rootView.expandGroup(i);

        // Mantiene el estado una vez se colapsa un grupo
        rootView.setOnGroupClickListener( new ExpandableListView.OnGroupClickListener() {
            // Group clicks are consumed so the groups expanded above cannot be collapsed.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });


        // Menu de la cabecera solo visible segun el registro del usuario
        boolean isStageActive = VojoApp.isFakeRegistered();
        // The menu bar shows only when VojoApp.isFakeRegistered() is true; the tracker action also
        // needs view mode off.
        header.findViewById(R.id.view_stage_menubar).setVisibility(
                isStageActive ? View.VISIBLE : View.GONE);


        // Boton de tracker solo si no es modo vista
        View trackerAction = header.findViewById(R.id.view_stage_tracker_action);
        trackerAction.setVisibility(
                isStageActive && !viewMode ? View.VISIBLE : View.GONE);


        // Relleno inicial
        if (stage!=null) {
            // Initial fill of votes and adapter data; the activity's server request calls
            // doRefresh again when it answers.
            doRefresh(stage);
        }

        // Listener para el "Ver mas de comentarios"
        footer.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Footer clicks ask for more comments with showWait true; the call below loads
                // comments with showWait false, so no toast appears if none come back.
                loadCommentsList(true);
            }
        });
        loadCommentsList(false);


        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        //Save the fragment's state here
        outState.putString("stage._id", this.stage._id);
        // Only ids are saved; the stage is found again with Stage.find when the view is recreated.
        outState.putString("way._id", this.wayId);

        super.onSaveInstanceState(outState);

    }


    /* Establece la parada para mostrar */
    public void setStage(Stage stage, String wayId) {
        this.stage  = stage;
        this.wayId  = wayId;
    }


    /* Establece si esta en vista o tracker */
    public void setViewMode(boolean viewMode) {
        this.viewMode   = viewMode;
    }


    /**
     * Actualiza la informacion mostrada con la nueva
     */
    public void doRefresh(Stage stage) {

        // A null stage, as sent after a failed server request, leaves the view unchanged.
        if (stage!=null) {

            // userLikes above 0 selects the like icon, below 0 the dislike icon, and 0 leaves both
            // plain; for example -1 shows only dislike as selected.
            int likeIco     = R.drawable.ic_menu_like;
            int dislikeIco  = R.drawable.ic_menu_dislike;

            // Indica si el usuario ya ha votado
            if (stage.userLikes > 0)
                likeIco     = R.drawable.ic_menu_like_selected;
            else if (stage.userLikes < 0)
                dislikeIco  = R.drawable.ic_menu_dislike_selected;

            ((ImageView)header.findViewById(R.id.stage_dislike)).setImageResource(dislikeIco);
            ((ImageView)header.findViewById(R.id.stage_like)).setImageResource(likeIco);

            // Num de votos
            ((TextView) rootView.findViewById(R.id.stage_likes)).setText(stage.getRatting());

            // Elementos multimedia
            if (adapter != null) {
                // The adapter does not exist yet if this is called before onCreateView.
                adapter.setStage(stage);
                adapter.notifyDataSetChanged();
            }
        }

    }


    @Override
    public void onPause() {
        super.onPause();

        // The carousel, the map view held by the adapter and the tracking updater are paused
        // together here and resumed in onResume.
        cycleScroll.onPause();

        if (adapter.getVojoMapView() != null)
            adapter.getVojoMapView().onPause();

        trackUpdater.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        cycleScroll.onResume();

        if (adapter.getVojoMapView() != null)
            adapter.getVojoMapView().onResume();

        // Recomputes the button and restarts the per-second updater if tracking is running.
        updateTrackingStatus();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter.getVojoMapView() != null)
            adapter.getVojoMapView().onDestroy();
    }



    /**
     * Sets the tracking button from VojoApp.trackData: not started gives the start text on the
     * enabled background with the info hidden; started but paused gives the paused text on the
     * disabled background; running gives the running text and starts the updater. The info block
     * shows only when tracking is started and view mode is off.
     */
    private void updateTrackingStatus() {

        int buttonText      = R.string.btn_start_walking;
        int buttonBg        = R.drawable.bg_button_item_enable;
        boolean visible     = false;

        // Stopping first leaves no pending updater post; it is restarted below only when tracking
        // is running.
        trackUpdater.stop();

        TrackingData trackData  = VojoApp.trackData;
        if (trackData.isStarted()) {

            visible     = true;
            buttonBg    = R.drawable.bg_button_item_disable;

            if (trackData.isRunning()) {
                buttonText = R.string.btn_tracking_running;
                trackUpdater.start();

            }else {
                buttonText = R.string.btn_tracking_paused;
            }
        }

        // Actualiza el aspecto del boton
        Button btnTracking = (Button)header.findViewById(R.id.button_stage_tracking);
        btnTracking.setBackgroundResource(buttonBg);
        btnTracking.setText(buttonText);

        // Visibilidad de los datos
        visible = visible && !viewMode;
        header.findViewById(R.id.view_stage_tracking_info).setVisibility(visible ? View.VISIBLE : View.GONE);

    }


    /**
     * The text views are looked up once on the first call and kept in fields. allTrack.distance is
     * divided by 1000.0 for the km field, e.g. 2345 becomes 2.345 before toOneDecimal formats it.
     */
    private void updateTrackingData() {

        if (trackTime==null) {
            trackTime       = (TextView) header.findViewById(R.id.tracker_time);
            trackDistance   = (TextView) header.findViewById(R.id.traker_km);
            trackSpeed      = (TextView) header.findViewById(R.id.traker_kmh);
        }

        trackTime.setText(VojoUtil.cronoTime(VojoApp.trackData.getAproxTime(), true));
        trackDistance.setText(VojoUtil.toOneDecimal(VojoApp.trackData.allTrack.distance / 1000.0d));
        trackSpeed.setText(VojoApp.trackData.allTrack.getKh());

    }

    // Runnable que actualiza cada segundo los datos del tracking
    public class TrackUpdater implements Runnable {
        private Handler handler;

        public TrackUpdater(Handler handler) {
            this.handler = handler;
        }

        public void start() {
            // Removing pending posts before posting keeps repeated start calls from running
            // several update chains at once.
            handler.removeCallbacks(this);
            handler.post(this);
        }

        public void stop() {
            handler.removeCallbacks(this);
        }


        @Override
        public void run() {

            updateTrackingData();
            // Reschedules itself one second later, so updates continue until stop removes the
            // pending post.
            handler.postDelayed(this,1000);
        }
    }


    /** Inserta un comentario en la lista de comentario */
    void insertComment(Comment comment) {
        ((TextView)footer.findViewById(R.id.more_comments)).setText(R.string.comments_view_more);
        // Called by the activity with the comment the server returned after posting; the footer
        // switches to the view-more text because a comment now exists.
        adapter.insertComment(comment);
    }


    /** Recuperar la parada que se muestra */
    public Stage getStage() {
        return stage;
    }


    /** Carga mas comentarios */
    private void loadCommentsList(final boolean showWait) {

        // With showWait true and no comment list in the adapter, the footer opens
        // SendCommentActivity under the activity's request code, so its result reaches
        // StageDetailActivity.onActivityResult. Otherwise comments are requested from the server.
        if (showWait && adapter.comments==null) {
            // Sino hay comentarios en absoluto, se envia al usuario a crear uno
            SendCommentActivity.openActivity(getActivity(), StageDetailActivity.REQUEST_CODE_COMMENT_STAGE);

        } else {
            // Recupera los ultimos comentarios
            StageCommentListRequest request = new StageCommentListRequest(getActivity(), stage) {

                // A null or empty result only shows a toast when the user asked through the
                // footer; otherwise each comment is added to the adapter and the list redrawn. The
                // footer switches to the view-more text whenever the adapter holds any comments.
                @Override
                protected void onStageCommentsRequest(Comment[] results, long servertime) {

                    // En caso de haber llegado a algun comentario
                    if ((results==null) || (results.length==0)) {
                        // Informamos de que no hay mas comentarios
                        if (showWait) {
                            VojoUIUtils.toast(StageDetailFragment.this.getActivity(), R.string.notification_no_more_comments);
                        }

                    } else {

                        // Agrega los comentarios
                        for (Comment comment : results) {
                            adapter.addComment(comment);
                        }

                        adapter.notifyDataSetChanged();
                    }

                    // Indica que se ha cargado mas
                    if ((adapter!=null) && (adapter.getCommentsSize()>0)) {
                        ((TextView)footer.findViewById(R.id.more_comments)).setText(R.string.comments_view_more);
                    }
                }

                // Failures are ignored and the list keeps what it already shows.
                @Override
                protected void onFailedStageCommentsRequest(RequestResult response) {
                }
            };
            request.setSkip(adapter.getChildrenCount(7));
            // showWait is handed to the request, true for footer clicks and false for the initial
            // load.
            request.execute(showWait);
        }
    }

    public StageDetailListAdapter getAdapter() {
        return adapter;
    }
}
