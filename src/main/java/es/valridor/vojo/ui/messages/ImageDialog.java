/*
 * Shows a remote image in a black, title-less dialog that fills the window. A looping animation
 * runs in the layout's animation view while the FullScreenImageView loads the image from the URL
 * given to setImage, sized to the screen. The animation is passed to the image view, and a tap on
 * the root layout dismisses the dialog.
 */
package es.valridor.vojo.ui.messages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import es.valridor.lib.view.TDisplay;
import es.valridor.vojo.ui.FullScreenImageView;
import es.valridor.vojoapp.R;

public class ImageDialog extends Dialog implements View.OnClickListener {

private AnimationDrawable animation;
private FullScreenImageView image;
/**
 * Read only in onCreate, which runs on the first show, so setImage must be called before then; a
 * later call does not reload the image.
 */
private String imageURL;

    public ImageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public ImageDialog(Context context, int theme) {
        super(context, theme);
    }

    public ImageDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView or Android throws. Any failure in
        // this block is only printed and leaves the dialog partly built, including a cast error if
        // the background is not an AnimationDrawable.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_photo);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawableResource(R.color.black);
            setTitle("");

            ImageView animationView = (ImageView) findViewById(R.id.animation);

            animation = (AnimationDrawable) animationView.getBackground();
            animation.start();

            View layout = findViewById(R.id.layout);
            layout.setOnClickListener(this);

            this.image = (FullScreenImageView) findViewById(R.id.image);

            Point dims = TDisplay.getScreenDimensions(getContext());
            image.preload(getContext(), this.imageURL, dims);
            image.setAnimation(animation);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void setImage(String url) {
        this.imageURL = url;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

}
