/*
 * Builds a paged horizontal scroller from an IViewBuilder and can advance it on a timer.
 * updateView fills the pages from the builder. When wrapping is allowed, it appends copies of the
 * first two views, so scrolling past the last real page lands on a duplicate and then jumps
 * silently back. Between onResume and onPause, a Handler re-posts updateCurrentViewRunnable every
 * 2 seconds. lastTimestamp, reset on each switch, decides when the cycle time has run out.
 * setViewBuilder must come before onResume or any switch, because both read the builder.
 */
package es.valridor.lib.util.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import es.valridor.lib.util.TLog;

public class CyclingScrollView extends HorizontalPagedScrollView  implements HorizontalPagedScrollView.OnScreenSwitchListener {

	private static final String TAG = CyclingScrollView.class.getName();

	private Handler handler;
	private IViewBuilder builder;
	/**
	 * Page count after updateView, including the two wrap copies when they are added.
	 */
	private int totalViews;
	private long lastTimestamp;
	/**
	 * Set while onScreenSwitched makes its own wrap jump, so that any switch reported by that jump
	 * is skipped.
	 */
	private boolean ignoreEvents = false;

	public CyclingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScreenSwitchListener(this);
	}
	
	public CyclingScrollView(Context context) {
		super(context);
		setOnScreenSwitchListener(this);
	}
	
	public void setViewBuilder(IViewBuilder viewBuilder) {		
		builder = viewBuilder;
		updateView();
		lastTimestamp = System.currentTimeMillis();
	}
	
	
	public interface IViewBuilder {
		public boolean allowWrap();
		public int getSize();
		public int getCycleTime();
		public View getViewForPosition(Context context, int position);
		/**
		 * Do no manually changes the children with this call.
		 * In order to maintain the scroll alive, reset the view is necessary. 
		 * @param page
		 */
		public void onRefreshView(Context context, int page, int totalViews);
	}
	
	public void onPause() {
		if(handler != null) {
			handler.removeCallbacks(updateCurrentViewRunnable);
		}
	}
	
	public void onResume() {
		lastTimestamp = System.currentTimeMillis();
		// Cycling starts only when there is more than one page and a positive cycle time, and the
		// first check runs 2 seconds later.
		if(totalViews > 1 && builder.getCycleTime() > 0) {			
			if(handler == null) {
				handler = new Handler();
			}
			handler.postDelayed(updateCurrentViewRunnable, 2000);
		}		
	}
	
	public final void updateView() {		
		removeAllViews();
		totalViews =  builder.getSize();
		for(int i = 0; i < totalViews; i++) {			
			addView(builder.getViewForPosition(getContext(), i));
		}
		int currentPage = 0;
		
		// Example with 3 views: the pages are v0, v1, v2, v0, v1, so totalViews becomes 5 and
		// display starts on page 1.
		if(totalViews > 1 && builder.allowWrap()) {
			addView(builder.getViewForPosition(getContext(), 0));
			addView(builder.getViewForPosition(getContext(), 1));
			totalViews+=2;	
			currentPage = 1;
		}		
		setCurrentScreen(currentPage, false);		
	};
	
	/**
	 * Checks every 2 seconds and moves to the next screen once the builder's cycle time has elapsed
	 */
	protected Runnable updateCurrentViewRunnable = new Runnable() {
		@Override
		public void run() {
			if(builder != null) {
				long ellapsed = System.currentTimeMillis() - lastTimestamp;
				// Because the check runs every 2 seconds, the advance can come up to about 2
				// seconds after the cycle time is reached.
				if(ellapsed >= builder.getCycleTime()) {							
	
					try {
						setCurrentScreen(getCurrentScreen() + 1, true);
					} catch(Exception ex) {
						TLog.e(TAG, "Exception while setting current screen", ex);
					}
				}
				handler.postDelayed(this, 2000);
			}
		}
	};
	

	@Override
	public void onScreenSwitched(int screen) {		
		lastTimestamp = System.currentTimeMillis();
		
		if(!ignoreEvents) {			
			if (totalViews > 1 && builder.allowWrap()) {			
				// With 5 pages, reaching page 0 jumps to page 3 and reaching page 4 jumps to page
				// 1. Each target shows the same view as the page being left, so the jump is not
				// visible.
				if (screen == 0) {
					ignoreEvents = true;	
					setCurrentScreen(totalViews - 2, false);
					ignoreEvents = false;
				} 
				if (screen == totalViews - 1) {				
					ignoreEvents = true;
					setCurrentScreen(1, false);
					ignoreEvents = false;
				}
			}		
			
			if(builder != null){
				try {
					// Called with the page after any wrap jump, so the builder sees the corrected
					// page index.
					builder.onRefreshView(getContext(), getCurrentScreen(), totalViews);
				} catch(Exception ex) {
					TLog.e(TAG, "Exception while onScreenSwitched", ex);
				}
			}
		}	
	}
	
}
