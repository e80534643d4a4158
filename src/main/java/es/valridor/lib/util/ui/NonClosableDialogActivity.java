/*
 * Base activity for a dialog-style window that the user cannot dismiss. It has no title, and
 * touches outside the window go to the windows behind it. Touches reported as outside it are
 * consumed, and the back key does nothing.
 */
package es.valridor.lib.util.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

public abstract class NonClosableDialogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(
	    		LayoutParams.FLAG_NOT_TOUCH_MODAL,LayoutParams.FLAG_NOT_TOUCH_MODAL);
	    
	    getWindow().setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

	}
	
	@Override
	public void onBackPressed () {
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// Consuming ACTION_OUTSIDE stops an outside touch from closing the activity, and every
		// other event gets the default handling.
		return MotionEvent.ACTION_OUTSIDE == event.getAction() ? true : super.onTouchEvent(event);	
	}
}
