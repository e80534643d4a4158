/*
 * Shows a grid of a user's images, starting with an array passed in the launching intent and then
 * paging more from the server with ImageListRequest as the user scrolls to the end. skip holds the
 * offset sent with the next request, loading keeps a single request in flight, and endReached
 * stops paging once a reply brings no new last element. Tapping a cell shows that image in an
 * ImageDialog, loaded through VServer.staticFile. openActivity starts the screen and packs the
 * user id and the initial images into the intent.
 */
package es.valridor.vojo.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VServer;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.requests.ImageListRequest;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.ui.messages.ImageDialog;
import es.valridor.vojoapp.R;

public class ProfileListImagesActivity extends VojoActivity {

    private static final String EXTRA_USER_ID = "extra.userid";
    private static final String EXTRA_IMAGES = "extra.images";

    private ProfileListImagesAdapter adapter;
    private String userId;

    /**
     * Offset for the next page: it starts at the number of images taken from the intent and is
     * then replaced by the lastElement of each successful reply.
     */
    private long skip = 0;
    private boolean endReached = false;
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_images);

        adapter = new ProfileListImagesAdapter(this);
        if(getIntent() != null) {
            userId = getIntent().getStringExtra(EXTRA_USER_ID);

            String[] images = getIntent().getStringArrayExtra(EXTRA_IMAGES);
            adapter.addImage(images);

            // With 6 images in the intent, skip starts at 6, so the first request is sent with
            // skip 6. A missing array adds nothing and leaves skip at 0.
            skip = adapter.getCount();
        }

        GridView gridview = (GridView)findViewById(R.id.gridview);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String img = adapter.getItem(position);
                ImageDialog dialog = new ImageDialog(getContext());
                dialog.setImage(VServer.staticFile(img));
                dialog.show();
            }
        });
        gridview.setAdapter(adapter);

        gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires whenever the last visible cell reaches the end, even on an empty grid
                // where 0 + 0 >= 0. It can fire on many scroll callbacks in a row, so
                // requestImages depends on the loading flag to drop the repeats.
                if (!endReached && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    requestImages();
                }
            }
        });

        // Starts the first page whether or not the grid has scrolled. If a request is already
        // pending, the loading flag makes this call do nothing.
        requestImages();
    }

    @Override
    protected void setupActionBar(ActionBar ab) {
        ab.setTitle(R.string.title_activity_images);
    }

    private void requestImages() {
        if(!endReached && !loading) {
            try {
                ImageListRequest request = new ImageListRequest(this, userId) {
                    @Override
                    protected void onSuccess(String userId, String[] images, long lastElement) {
                        loading = false;
                        if (images != null) {
                            adapter.addImage(images);
                            adapter.notifyDataSetChanged();
                            // A reply that reports the current offset as its last element, e.g.
                            // skip 12 and lastElement 12, added no progress, so paging stops. A
                            // null image array clears loading but changes neither skip nor
                            // endReached.
                            if (skip == lastElement)
                                endReached = true;

                            skip = lastElement;
                        }
                    }

                    @Override
                    protected void onFailed(RequestResult result) {
                        loading = false;
                    }
                };


                request.setSkip(skip);
                // Set just before execute so scroll callbacks that arrive while the request is out
                // are ignored. Both onSuccess and onFailed clear it, so a failed page is retried
                // on the next scroll to the end.
                loading = true;
                request.execute(false);
            } catch (NoUserIdException e) {
                // Reached when the request cannot be built for lack of a user id. loading is still
                // false, so later scrolls try again.
                VojoUIUtils.userNotFound(getContext());
                Log.e(TAG, "No user register while requesting user images", e);
            }
        }
    }

    public static void openActivity(Context c, String userId, String[] images) {
        Intent i = new Intent(c, ProfileListImagesActivity.class);
        i.putExtra(EXTRA_USER_ID, userId);
        i.putExtra(EXTRA_IMAGES, images);
        c.startActivity(i);

        // The slide transition applies only when the caller is an Activity. From any other Context
        // the screen opens with the default animation.
        if(c instanceof Activity)
            ((Activity)c).overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
    }
}
