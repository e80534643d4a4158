/*
 * Shows an image loaded by Picasso, acting as its own Picasso Target so the loaded bitmap comes
 * back through onBitmapLoaded rather than being set directly. preload records the URL and target
 * size and starts a load scaled to fit a square box. If the result is wider than tall,
 * onBitmapLoaded swaps the size and loads once more rotated 90 degrees. The second result is shown
 * whatever its shape, and any animation set through setAnimation is stopped then.
 */
package es.valridor.vojo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class FullScreenImageView extends ImageView implements Target {

	private Point size;
	private AnimationDrawable animation;
	private String imageURL;
	private int pass = 0;

	public FullScreenImageView(Context context) {
		super(context);
	}

	public FullScreenImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FullScreenImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void preload(Context ctx, String url, Point size) {
		preload(ctx, url, size, 0f);
	}

	public void preload(Context ctx, String url, Point size, float angle) {

		this.size = size;
		this.imageURL = url;
		// Holds the larger side despite its name, so 480x800 asks for an 800x800 box that
		// centerInside fits the image into.
		int minSize = Math.max(size.x, size.y);
		
		Picasso.with(getContext()).load(url).resize(minSize, minSize).rotate(angle).centerInside().into((Target) this);
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {

	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		int bmWidth = bitmap.getWidth();
		int bmHeight = bitmap.getHeight();
		
		// Landscape images are loaded once more, rotated to fit the swapped size
		if (bmWidth > bmHeight && pass < 1) {
			// The swap changes the stored Point, which is the same object the caller passed to
			// preload.
			int aux = size.y;
			size.y = size.x;
			size.x = aux;
			// pass marks the rotated retry, so a second landscape result is shown instead of
			// looping.
			pass = 1;
			preload(getContext(), imageURL, size, 90.0f);
		} else {
			setImageBitmap(bitmap);
			pass = 0;
			if (animation != null) {
				animation.stop();
			}
		}
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}

	/**
	 * @param animation the animation to set
	 */
	public void setAnimation(AnimationDrawable animation) {
		this.animation = animation;
	}
}
