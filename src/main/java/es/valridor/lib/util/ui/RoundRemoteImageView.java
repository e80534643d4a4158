/*
 * Remote image view that rounds every loaded bitmap before it is displayed.
 */
package es.valridor.lib.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import es.valridor.lib.graphics.TBitmap;

public class RoundRemoteImageView extends RemoteImageView {

	public RoundRemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public RoundRemoteImageView(Context context) {
		super(context);
	}
	
	@Override
	protected Bitmap onBitmapTransformation(Bitmap originalBitmap) {
		// Passes a null bitmap through unchanged; otherwise the bitmap's own width is given as the
		// size argument.
		return originalBitmap == null ? null : TBitmap.getRoundedCornerBitmap(originalBitmap, originalBitmap.getWidth());
	}

}
