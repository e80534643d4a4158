/*
 * Shows an image fetched by URL through ImageCache inside a FrameLayout that wraps an inner
 * ImageView. Setting a URL stores it and calls refreshImage, which also runs on every layout. A
 * cache hit is drawn at once. A miss shows defaultResource and a centred ProgressBar, and asks the
 * cache to load with this view as the callback. onImageLoaded then removes the bar and either
 * draws the bitmap or sets urlError, which stops further load attempts for that URL. Background
 * mode sets the bitmap as the inner view's background. Foreground mode sets it as the image and
 * may rotate it. Subclasses change the bitmap through onBitmapTransformation.
 */
package es.valridor.lib.util.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import es.valridor.lib.graphics.TBitmap;
import es.valridor.lib.util.ImageCache;
import es.valridor.lib.util.TLog;

public class RemoteImageView extends FrameLayout implements ImageCache.IImageLoaded {
	
	private static final String TAG = RemoteImageView.class.getName();
	
	public static final int MODE_NORMAL = 1;
	public static final int MODE_ROUND = 2;
	
	protected String remoteUrl;
	protected ProgressBar bar;
	
	private int defaultResource;
	
	/**
	 * Set when a load fails; refreshImage then does nothing until a new URL is set.
	 */
	protected boolean urlError = false;
	private ImageView imageView;
	protected int mode;
	
	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createCustomInnerImageView(context);
		
	}
	
	
	private void createCustomInnerImageView(Context context) {
		imageView = createInnerImageView(context);
		this.addView(imageView);		
	}
	
	
	protected ImageView createInnerImageView(Context context) {
		ImageView ret = new ImageView(context);
		ret.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ret.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return ret;
	}
	
	public void setScaleType (ImageView.ScaleType scaleType) {
		if(imageView != null) {
			imageView.setScaleType(scaleType);			
		}
	}
	
	public ImageView getImageView() {
		return imageView;
	}
	
	
	public RemoteImageView(Context context) {
		super(context);
		createCustomInnerImageView(context);
		
	}
	
	
	public RemoteImageView(Context context, String url, int defaultResource) {
		this(context);
		setBackgroundUrl(url, defaultResource);		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);		
		refreshImage();
		if(changed && bar != null) {
			setLoadingPosition();
		}
	}

	private void setLoadingPosition() {
		// The spinner is a square sized to the smaller view side; before the first layout, when
		// that side is 0, it uses 64dp instead.
		int minSize = Math.min(getWidth(), getHeight());
		if(minSize == 0) {		
			minSize = (int) Math.max(minSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()));
		}
		
		if(bar.getLayoutParams() != null) {
			bar.getLayoutParams().width = minSize;
			bar.getLayoutParams().height = minSize;
		} else {			
			bar.setLayoutParams(new FrameLayout.LayoutParams(minSize, minSize, Gravity.CENTER));
		}
	}
	
	public void setBackgroundUrl(String url, int defaultResource) {
		setBackgroundUrl(url, defaultResource, MODE_NORMAL);
	}
	
	/**
	 * Picks the drawing path in setBackgroundToImageView: the image itself when true, the
	 * background of the inner view when false.
	 */
	private boolean foreground = false;
	private ImageView.ScaleType scaleType;
	
	public void setForegroundUrl(String url, int defaultResource, ImageView.ScaleType scaleType) {
		foreground = true;
		this.scaleType = scaleType;		
		this.remoteUrl = url;
		this.defaultResource = defaultResource;
		this.mode = RemoteImageView.MODE_NORMAL;
		this.urlError = false;
		// The placeholder and the requested scale type are applied here only when defaultResource
		// is positive.
		if(defaultResource > 0) {			
			ImageView.ScaleType myscale = scaleType;			
			imageView.setScaleType(myscale);			
			imageView.setImageResource(defaultResource);
			imageView.setBackgroundResource(android.R.color.transparent);	
		}	
		refreshImage();
	}
	
	private void setBackgroundUrl(String url, int defaultResource, int mode) {
		foreground = false;
		this.remoteUrl = url;
		this.defaultResource = defaultResource;		
		this.mode = mode;
		this.urlError = false;			
		refreshImage();
	}
	
	
	private synchronized void refreshImage() {
		if(remoteUrl != null && !urlError) {			
			ImageCache imgCache = ImageCache.getInstance();
			Bitmap bm = imgCache.getBitmap(remoteUrl, "TODO");

			if(bm != null) {
				TLog.d(TAG, "Image found loaded");
				setBackgroundToImageView(bm);	
			} else {				
				TLog.d(TAG, "Image not found. Loading");
				imageView.setBackgroundResource(defaultResource);
				// The bar is created only once per load, and onImageLoaded clears it. Repeated
				// layouts therefore add no extra spinners, though they do call loadImage again.
				if(bar == null) {
					bar = new ProgressBar(getContext());
					setLoadingPosition();
					addView(bar);
				}
				imgCache.loadImage(this, remoteUrl, "TODO");
			}	
		}
	}
	
	protected Bitmap onBitmapTransformation(Bitmap originalBitmap) {
		return originalBitmap;
	}
	
	@SuppressLint("NewApi")
	protected void setBackgroundToImageView(Bitmap bm) {
		Bitmap backgroundImage = onBitmapTransformation(bm);
		this.setBackgroundResource(android.R.color.transparent);
				
    	if(foreground) {
    		imageView.setScaleType(scaleType);
    		float rotation = 0;
    		float scale = 1;
    		// Landscape images in FIT_CENTER are turned upright. For example, a 400x300 bitmap
    		// gets a rotation of 90 and a scale of 2, while a portrait one keeps rotation 0 and
    		// scale 1.
    		if(scaleType == ImageView.ScaleType.FIT_CENTER) {
    			if(backgroundImage.getHeight() < backgroundImage.getWidth()) {
    				scale = 2;
    				
    				rotation = 90;
    			}    						
    		}
    		
    		// View.setRotation and setScaleX exist only from API 11. Before that, a 1 ms rotate and
    		// scale animation with fillAfter holds the final angle and scale. A rotation of 0 also
    		// resets an earlier one.
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    			RotateAnimation animation = new RotateAnimation(0, rotation, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    			animation.setInterpolator(new LinearInterpolator());
    			animation.setDuration(1);
    			animation.setFillAfter(true);  
    			AnimationSet set = new AnimationSet(true);
    			set.addAnimation(new ScaleAnimation(1, scale, 1, scale, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
    			set.addAnimation(animation);
    			set.setInterpolator(new LinearInterpolator());
    			set.setDuration(1);
    			set.setFillAfter(true);
    			imageView.startAnimation(set);
			} else {
				imageView.setScaleX(scale);
				imageView.setScaleY(scale);
				imageView.setRotation(rotation);
			}
    		
    		imageView.setImageBitmap(backgroundImage);
    		
    	} else {
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    			imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundImage));
			} else {
				imageView.setBackground(new BitmapDrawable(getResources(), backgroundImage));
			}
    		    		
    	}
    			
	}
	
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean ret = false;
		try {
		 ret = super.drawChild(canvas, child, drawingTime);
		} catch(Throwable tr) {
			// A drawing failure is logged and swallowed. refreshImage then sets the cached bitmap
			// again, or restarts loading if it is gone.
			Log.e(TAG, "Error while drawChild");
			//Re set the bmp due the error and it forces to be redraw
			refreshImage();
		}
		return ret;
	}
	
	/**
	 * Scales the bitmap to radius x radius and crops it to a circle.
	 */
    public Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
        Bitmap sbmp;
 
        if(bmp.getWidth() != radius || bmp.getHeight() != radius) {
                sbmp = Bitmap.createScaledBitmap(bmp, radius, radius, false);
        }
        else
                sbmp = bmp;


        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
        		sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
 
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sbmp.getWidth(),sbmp.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(sbmp.getWidth() / 2 + 0.7f,
        		sbmp.getHeight() / 2 + 0.7f, sbmp.getWidth() / 2 + 0.1f, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn, leaving the corners
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);
        return output;
}
	
	
	

	@Override
	public boolean onImageLoaded(ImageCache.RemoteImage rimg) {
		// Returning false tells the cache that this result belongs to a different URL, for example
		// one set before the current URL replaced it.
		if(!remoteUrl.equals(rimg.url)) {
			return false;
		} 
		this.removeView(bar);
		bar = null;
		// A null bitmap or a height of -1 counts as a failed load.
		if(rimg.bitmap == null || rimg.bitmap.getHeight() == -1) {				
			imageView.setBackgroundResource(defaultResource);
			urlError = true;
		} else {
			if(mode == MODE_ROUND) {
				rimg.bitmap = TBitmap.getRoundedCornerBitmap(rimg.bitmap, getWidth());
			}
			
			setBackgroundToImageView(rimg.bitmap);			
		}
		
		return true;
	}


}
