/*
 * Shows the detail screen for one point of interest. The activity resolves the point from the id
 * extra, hands it to the PoiDetailFragment declared in its layout, then fetches details from the
 * server and refreshes the fragment when that request ends. Layout click handlers start the
 * comment, check-in, like/dislike, dial and map flows. The comment and check-in screens answer
 * through onActivityResult, which updates the shared poi object, saves it and refreshes the
 * fragment. Handlers and results rely on poi being set, and onCreate finishes the activity when
 * the id resolves to no point.
 */
package es.valridor.vojo.ui.poi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.Session;

import es.valridor.lib.location.TLocation;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.TCamera;
import es.valridor.lib.view.TView;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.model.Comment;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.requests.NewPoiCommentRequest;
import es.valridor.vojo.requests.NewPoiLikeRequest;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.requests.PoiRequest;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojo.ui.comments.SendCommentActivity;
import es.valridor.vojo.ui.messages.DialogMap;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.io.File;
import java.util.Date;
import java.util.List;

public class PoiDetailActivity extends VojoActivity {

    private static final String TAG = PoiDetailActivity.class
            .getName();

    /**
     * Request codes tell onActivityResult which screen is answering. clickOnSharePoi launches
     * check-in with REQUEST_CODE_CHECKIN_POI, and the fragment's offer click handler launches it
     * with REQUEST_CODE_CHECKIN_PROMO.
     */
    public static final int REQUEST_CODE_CHECKIN_POI = 102;

    public static final int REQUEST_CODE_CHECKIN_PROMO = 103;

    /**
     * Intent extra key holding the point id; it is read both here in onCreate and in the
     * fragment's onCreateView.
     */
    public static final String EXTRA_POI_ID = "extra.poiid";

    public static final int REQUEST_CODE_COMMENT_POI = 201;

    private PoiDetailFragment fragment;
    private PointOfInterest poi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_detail);

        // The fragment is declared in the layout, so it can be looked up right after
        // setContentView.
        fragment = (PoiDetailFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment);

        if (getIntent() != null) {
            String poiId = getIntent().getExtras().getString(EXTRA_POI_ID);
            if (poiId != null) {
                poi = PointOfInterest.find(poiId);
            }

            // Nothing on this screen can render without a point, so the activity closes before the
            // fragment is touched.
            if (poi == null) {
                finish();
                return;
            }

            poi.loadServerInfo();
        }

        // The first refresh paints local data; requestInfo repaints once the server request
        // finishes.
        fragment.doRefresh(poi);

        requestInfo();
    }

    @Override
    protected void setupActionBar(ActionBar ab) {
        ab.setTitle(this.poi.getCategoryName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every request code except the comment one is forwarded to the active Facebook session,
        // including codes this class does not handle.
        boolean feedbackFacebookSession = true;

        if (requestCode == REQUEST_CODE_COMMENT_POI) {
            feedbackFacebookSession = false;
            processCommentPoiRequest(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_CODE_CHECKIN_POI) {
            if (resultCode == Activity.RESULT_OK) {
                // Any userCheckin value above zero makes the fragment's doRefresh paint the share
                // layout green.
                poi.userCheckin = 1;
                poi.saveServerInfo();
                fragment.doRefresh(poi);
            }
        } else if (requestCode == REQUEST_CODE_CHECKIN_PROMO) {
            if (resultCode == Activity.RESULT_OK) {
                poi.userCheckin = 1;
                poi.saveServerInfo();
                fragment.doRefresh(poi);

                // The check-in screen returns the promo id as "promoId". A promo found locally is
                // stamped with the current time as its check-in, saved, and then shown as an offer
                // card.
                if (data != null) {
                    String promoId = data.getStringExtra("promoId");
                    Promo promo = Promo.find(promoId);
                    if (promo != null) {
                        promo.checkin = new Date();
                        promo.save(getContext());
                        showOfferCard(poi, promo);
                    }
                }

                // Update data
                fragment.doRefresh(poi);
                // Dismisses the offer dialog that started this promo check-in.
                fragment.closePromoDialog();
            }
        }

        if (feedbackFacebookSession) {
            if (Session.getActiveSession() != null) {
                try {
                    Session.getActiveSession().onActivityResult(this,
                            requestCode, resultCode, data);
                } catch (Exception e) {
                    // Exceptions from the session are printed and swallowed, so onActivityResult
                    // always returns normally.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the offer in a FeedbackDialog. OK shares a text built from the user's name, the point
     * name and the promo title. The extra button saves the dialog window as a PNG under "VOJO",
     * adds that file to the gallery and toasts whether saving worked.
     */
    private void showOfferCard(final PointOfInterest poi, final Promo promo) {
        FeedbackDialog.offer(this, poi.name,
                promo, new FeedbackDialog.FeedbackListener() {

                    @Override
                    public void onClick(FeedbackDialog d, boolean back,
                            boolean ok) {
                        // A dismissal with back does nothing, whatever ok holds.
                        if (!back) {
                            if (ok) {
                                String subject = getString(
                                        R.string.share_poi_offer_subject,
                                        poi.name);
                                String message = getString(
                                        R.string.share_poi_offer,
                                        VojoApp.getUsername(),
                                        poi.name,
                                        promo.title);
                                VojoUIUtils.share(getContext(), subject, message);
                            }
                        }
                    }

                    @Override
                    public void clickOnExtraButton(FeedbackDialog d) {

                        File savedFile = TView.saveToExternalFolder(
                                d.getWindow()
                                        .getDecorView(),
                                "VOJO",
                                Bitmap.CompressFormat.PNG);

                        int msg = R.string.offer_image_saved_failed;
                        if (savedFile != null) {
                            msg = R.string.offer_image_saved;
                            TCamera.galleryAddPic(getContext(),
                                    savedFile);
                        }

                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    /**
     * Only an OK result posts a comment. On success, a non-null comment increments the point's
     * counter, is broadcast and is inserted at the fragment's list. On failure, a not-connected
     * notice is shown. NoUserIdException is caught around both construction and execution of the
     * request.
     */
    private void processCommentPoiRequest(int requestCode, int resultCode,
            Intent data) {
        if (resultCode == RESULT_OK) {

            Comment c = SendCommentActivity.getCommentFromIntent(data);

            try {
                new NewPoiCommentRequest(this, poi, c) {

                    @Override
                    protected void onSuccessfulComment(Comment comment,
                            PointOfInterest poi) {
                        if (comment != null) {
                            poi.incComments();
                            // Inside the anonymous request, this.c is the request's own field, not
                            // the local comment c.
                            Comment.broadcast(this.c, poi.id);
                            fragment.insertComment(comment);
                        }
                    }

                    @Override
                    protected void onFailedComment(RequestResult result) {
                        VojoUIUtils.notConnected(this.c);
                    }
                }.execute(false);
            } catch (NoUserIdException e) {
                VojoUIUtils.userNotFound(getContext());
                Log.e(TAG, "No user register while sending comment", e);
            }
        }
    }

    /**
     * Asks for the detailed point record. Both result callbacks are empty, and onAfterRequest
     * repaints the fragment from this activity's poi whichever callback ran.
     */
    private void requestInfo() {
        PoiRequest request = new PoiRequest(this, poi) {

            @Override
            protected void onPoiRequest(PointOfInterest poi,
                    List<Promo> promos) {
                // Nothing to do

            }

            @Override
            protected void onFailedPoiRequest(RequestResult result) {
            }

            @Override
            protected void onAfterRequest() {
                super.onAfterRequest();
                fragment.doRefresh(PoiDetailActivity.this.poi);
            }
        };
        request.detail = true;
        request.execute(false);
    }

    /**
     * Sends a like (true) or dislike (false). On success, the fragment is refreshed with the point
     * object the request hands back.
     */
    private void likeRequest(boolean like) {
        try {
            new NewPoiLikeRequest(this, poi, like) {

                @Override
                protected void onFailedLikeRequest(RequestResult result) {
                    VojoUIUtils.notConnected(PoiDetailActivity.this.getContext());
                }

                @Override
                protected void onSuccessfulLikeRequest(PointOfInterest poi,
                        boolean like) {
                    fragment.doRefresh(poi);
                }
            }.execute(false);
        } catch (NoUserIdException e) {
            VojoUIUtils.userNotFound(getContext());
            Log.e(TAG, "No user register while like poi", e);
        }
    }

    public void clickOnCommentPoi(View v) {
        SendCommentActivity.openActivity(PoiDetailActivity.this,
                REQUEST_CODE_COMMENT_POI);
    }

    public void clickOnPhone(View v) {
        // Only the first phone number is used; ACTION_DIAL opens the dialer without placing the
        // call.
        if (poi.hasPhone()) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri
                    .parse("tel:" + poi.firstPhone()));
            startActivity(intent);
        }
    }

    public void clickOnSharePoi(View v) {
        CheckinMessageActivity.openActivity(PoiDetailActivity.this,
                REQUEST_CODE_CHECKIN_POI, poi);
    }

    public void clickOnAddress(View v) {
        // The map dialog opens only for a valid location; otherwise the click is ignored.
        if (TLocation.isValid(poi.location)) {
            DialogMap dialog = new DialogMap(getContext());
            dialog.setPoi(poi);
            dialog.show();
        }
    }

    public void clickOnLike(View v) {
        likeRequest(true);
    }

    public void clickOnDislike(View v) {
        likeRequest(false);
    }

    /**
     * Opens the screen only when the id resolves locally, matching the check in onCreate. The
     * slide animation applies only when the context is an Activity, since
     * overridePendingTransition exists only there.
     */
    public static void openActivity(Context context, String poiId) {
        PointOfInterest poi = PointOfInterest.find(poiId);
        if (poi != null) {
            Intent intent = new Intent(context, PoiDetailActivity.class);
            intent.putExtra(PoiDetailActivity.EXTRA_POI_ID, poi.id);
            context.startActivity(intent);
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(
                        R.anim.slide_in_rigth, R.anim.slide_none);
            }
        }

    }
}
