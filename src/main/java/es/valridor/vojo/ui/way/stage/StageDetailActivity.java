/*
 * Shows one stage of a way by placing a StageDetailFragment in the layout container and handling
 * the clicks from its header: like, dislike, share, comment, and starting or opening tracking.
 * onCreate reads the stage id and way data from the intent extras set by openStageActivity, looks
 * the stage up locally, hands it to the fragment and then asks the server for fresh stage data.
 * Server requests run as anonymous subclasses whose callbacks push the returned stage or comment
 * back into the fragment. Comment text is gathered by SendCommentActivity and comes back through
 * onActivityResult under REQUEST_CODE_COMMENT_STAGE, while other results go to the active Facebook
 * session.
 */
package es.valridor.vojo.ui.way.stage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;

import com.facebook.Session;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Comment;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.TripStage;
import es.valridor.vojo.requests.NewStageCommentRequest;
import es.valridor.vojo.requests.NewStageLikeRequest;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.requests.StageRequest;
import es.valridor.vojo.ui.comments.SendCommentActivity;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

public class StageDetailActivity extends VojoActivity {

    /**
     * Intent extra keys; openStageActivity writes all five and onCreate reads them back.
     */
    public static final String EXTRA_STAGE_ID       = "extra.stage";
    public static final String EXTRA_STAGE_N        = "extra.nstage";
    public static final String EXTRA_WAY_ID         = "extra.way";
    public static final String EXTRA_WAY_NAME       = "extra.wayname";
    public static final String EXTRA_VIEW_MODE      = "extra.vm";


    /**
     * Request code for SendCommentActivity, also used by the fragment when it opens that screen;
     * onActivityResult treats any result with this code as a comment and does not pass it to the
     * Facebook session.
     */
    static final int            REQUEST_CODE_COMMENT_STAGE = 0;

    private StageDetailFragment fragment;

    /**
     * Way id and name from the intent; the id goes to the fragment and the like request, the name
     * into the share texts.
     */
    private String              wayId;
    private String              wayName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage_detail);

        Intent intent = getIntent();
        if ( (intent != null) && (intent.getExtras()!=null) ) {
            this.wayId      = intent.getStringExtra(EXTRA_WAY_ID);
            this.wayName    = intent.getStringExtra(EXTRA_WAY_NAME);

            // Only the stage id travels in the intent, so the Stage is looked up with Stage.find;
            // when found, its server info is loaded and its position number is taken from the
            // extra, 0 if absent.
            String stageId  = intent.getStringExtra(EXTRA_STAGE_ID);
            Stage stage     = Stage.find(stageId);
            if (stage!=null) {
                stage.loadServerInfo();
                stage.nstage= intent.getIntExtra(EXTRA_STAGE_N, 0);
            }

            // View mode defaults to false; the fragment uses it to hide the tracker action and the
            // live tracking data.
            boolean viewMode = intent.getExtras().getBoolean(EXTRA_VIEW_MODE, false);

            // The stage and way id must be set before the transaction commits, since the fragment
            // reads them when it builds its view.
            fragment=new StageDetailFragment();
            fragment.setStage(stage, this.wayId);
            fragment.setViewMode(viewMode);

            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container,fragment)
                .commit();
        }

        //Actualiza el la informacion si no ha entrada en el tracking
        requestStageInfo();
    }


    @Override
    protected void setupActionBar(ActionBar ab) {
        ab.setTitle(R.string.title_activity_stage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Starts true so results from any other request code are passed to the Facebook session;
        // the comment branch clears it.
        boolean feedbackFacebookSession = true;

        // Envia el mensaje de comentario
        if (requestCode == REQUEST_CODE_COMMENT_STAGE) {
            feedbackFacebookSession = false;
            processCommentStageRequest(requestCode, resultCode, data);
        }

        // Si ha sido la identificacion de facebook
        // enviamos el resultado de vuelta para que se procese
        if (feedbackFacebookSession && (Session.getActiveSession() != null)) {
            // Errors raised by the session while handling the result are printed and not rethrown,
            // so the activity keeps running.
            try {
                Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Actualiza la informacion de la parada por si hubiese ido
    // desde el tracking
    private void requestStageInfo() {

        // On success the fragment is refreshed with the stage the server returned; on failure
        // doRefresh(null) leaves the displayed data unchanged.
        new StageRequest(this, fragment.getStage()) {
            @Override
            protected void onFailedStageRequest(RequestResult result) {
                fragment.doRefresh(null);
            }

            @Override
            protected void onStageRequest(Stage stage) {
                fragment.doRefresh(stage);
            }
        }.execute(false);

    }


    /**
     * Sends a like (true) or dislike (false) for the fragment's current stage on the current way;
     * the returned stage refreshes the icons and rating, and a failure shows the not-connected
     * message. Building or running the request can throw NoUserIdException, in which case the
     * user-not-found notice is shown and the error is logged.
     */
    private void sendLikeRequest(boolean like) {
        try {
            // Envia el like al servidor
            NewStageLikeRequest likeRequest = new NewStageLikeRequest(this, fragment.getStage(), wayId,like) {
                @Override
                protected void onSuccessfulLikeRequest(Stage stage) {
                    fragment.doRefresh(stage);
                }

                @Override
                protected void onFailedLikeRequest(RequestResult result) {
                    VojoUIUtils.notConnected(StageDetailActivity.this.getContext());
                }
            };
            likeRequest.execute(false);

        } catch (NoUserIdException e) {
            VojoUIUtils.userNotFound(this.getContext());
            Log.e(TAG,"No user register while sending like", e);
        }
    }


    /**
     * Se obtiene el resultado de enviar el comentario
     */
    private void processCommentStageRequest(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result is ignored. On RESULT_OK the comment is read from the
        // returned intent and posted for the current stage; the comment the server returns, if not
        // null, is inserted into the fragment's list.
        if (resultCode == RESULT_OK) {
            // Recupera el comentario del resultado
            Comment comment = SendCommentActivity.getCommentFromIntent(data);

            try {
                // Envia el comentario al servidor
                NewStageCommentRequest post = new NewStageCommentRequest(
                        this,
                        fragment.getStage(),
                        comment) {
                    @Override
                    protected void onSuccessfulComment(Comment comment, Stage stage) {
                        if (comment!=null) {
                            fragment.insertComment(comment);
                        }
                    }

                    @Override
                    protected void onFailedComment(RequestResult result) {
                        VojoUIUtils.notConnected(StageDetailActivity.this.getContext());
                    }
                };
                post.execute();

            } catch (NoUserIdException e) {
                VojoUIUtils.userNotFound(this);
                Log.e(TAG,"No user register while sending comment", e);
            }
        } // Nota: la publicacion puede ser cancelada, en ese caso simplemente no hacemos nada
    }


    /*******************************************************************************************
     * EVENTOS DEL MENU
     */

    /** Muestra el menu con el tracker */
    public void clickOnTracker(View v) {
        // Opens the main screen on the tracker fragment and closes this one.
        MainActivity.openActivity(this, MainActivity.FRAGMENT_CLASS_TRACKER, false);
        finish();
    }

    /** Comparte la etapa actual */
    public void clickOnShare(View v) {
        // The subject uses the stage and way names; the body adds the username and the stage
        // distance converted by VojoUtil.toKilometers.
        Stage stage             = fragment.getStage();
        String shareSubject     = getString(
                R.string.share_message_stage_subject,
                stage.name,
                wayName);
        String shareTitle       = getString(
                R.string.share_message_stage,
                VojoApp.getUsername(),
                stage.name,
                VojoUtil.toKilometers(fragment.getStage().distance),
                wayName);
        VojoUIUtils.share(this, shareSubject, shareTitle);
    }


    /** Marca like a la etapa actual */
    public void clickOnLike(View v) {
        sendLikeRequest(true);
    }

    /** Marca dislike a la etapa actual */
    public void clickOnDislike(View v) {
        sendLikeRequest(false);
    }


    public void clickOnStartStopTracking(View v) {
        // Solo si no esta el tracking corriendo
        if (!VojoApp.trackData.isStarted()) {

            TripStage tripStage = TripStage.findByTripAndStageId(VojoPrefs.getTripId(this), fragment.getStage()._id);
            if (tripStage != null) {

                if (tripStage.status == TripStage.STATUS_TODO) {

                    VojoApp.trackData.start(this, tripStage);
                    MainActivity.openActivity(this, MainActivity.FRAGMENT_CLASS_TRACKER, false);
                    finish();

                } else if (tripStage.status == TripStage.STATUS_DONE) {
                    VojoUIUtils.toast(this, R.string.track_state_status_done);

                } else if (tripStage.status == TripStage.STATUS_IN_PROGRESS) {
                    VojoUIUtils.toast(this, R.string.track_state_status_in_progress);

                }
            }

        } else {

            clickOnTracker(v);
        }
    }

    /** Muestra un modal popup para realizar un comentario */
    public void clickOnCommentStage(View v) {
        SendCommentActivity.openActivity(this, REQUEST_CODE_COMMENT_STAGE);
    }


    /**
     * Opens the stage with view mode off, so the tracker action can be shown.
     */
    public static void openStageActivity(final Activity activity, Stage stage, String wayId, String wayName) {
        openStageActivity(activity, stage, wayId, wayName, false);
    }


    /**
     * Passes the stage's id and number rather than the object; onCreate rebuilds the stage from
     * the id. The new screen slides in from the right while the old one stays in place.
     */
    public static void openStageActivity(final Activity activity, Stage stage, String wayId, String wayName, boolean viewMode) {

        Intent intent = new Intent(activity, StageDetailActivity.class);
        intent.putExtra(EXTRA_STAGE_ID, stage._id);
        intent.putExtra(EXTRA_STAGE_N, stage.nstage);
        intent.putExtra(EXTRA_WAY_ID, wayId);
        intent.putExtra(EXTRA_WAY_NAME, wayName);
        intent.putExtra(EXTRA_VIEW_MODE, viewMode);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
    }



}
