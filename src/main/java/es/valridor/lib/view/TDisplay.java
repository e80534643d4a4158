package es.valridor.lib.view;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class TDisplay {
	
	/**
	 * Size of the default display in pixels (x = width, y = height).
	 */
	public static Point getScreenDimensions(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return size;
	}
	
	/**
	 * Converts dp to pixels with the display density, rounded.
	 */
	public static int dpToPx(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
