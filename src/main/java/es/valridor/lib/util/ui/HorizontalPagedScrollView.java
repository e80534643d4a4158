package es.valridor.lib.util.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, each as wide as this view, and pages between them: a drag
 * follows the finger, and on release it snaps to the next or previous screen after a fling, or to
 * the nearest one otherwise. The listener hears of each switch once the scroll has settled.
 */
public class HorizontalPagedScrollView extends ViewGroup {
	
	/**
	 * Fling speed, in dp per second, that moves to the next or previous screen
	 */
	private static final int SNAP_VELOCITY = 500;
	
	private static final int SNAP_DURATION = 500;
	
	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}
	
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int maximumVelocity;
	private int snapVelocity;
	
	private float lastMotionX;
	private float lastMotionY;
	private boolean dragging = false;
	
	private int currentScreen = 0;
	private OnScreenSwitchListener onScreenSwitchListener;
	
	/**
	 * Steps the scroller once per frame and tells the listener when it stops.
	 */
	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				ViewCompat.postOnAnimation(HorizontalPagedScrollView.this, this);
			} else {
				notifyScreenSwitched();
			}
		}
	};
	
	public HorizontalPagedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public HorizontalPagedScrollView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		scroller = new Scroller(getContext());
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		snapVelocity = (int) (SNAP_VELOCITY * getResources().getDisplayMetrics().density);
	}
	
	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		this.onScreenSwitchListener = onScreenSwitchListener;
	}
	
	public int getCurrentScreen() {
		return currentScreen;
	}
	
	/**
	 * Moves to the screen (kept within the children), scrolling to it if animate is true and the
	 * view has been laid out, or jumping otherwise.
	 */
	public void setCurrentScreen(int screen, boolean animate) {
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		removeCallbacks(scrollStep);
		
		int destination = currentScreen * getWidth();
		if (animate && getWidth() > 0) {
			scroller.startScroll(getScrollX(), 0, destination - getScrollX(), 0, SNAP_DURATION);
			ViewCompat.postOnAnimation(this, scrollStep);
		} else {
			scroller.forceFinished(true);
			scrollTo(destination, 0);
			notifyScreenSwitched();
		}
	}
	
	private void notifyScreenSwitched() {
		if (onScreenSwitchListener != null) {
			onScreenSwitchListener.onScreenSwitched(currentScreen);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthMeasureSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		
		// A new size (or the first layout) puts the current screen back in place, unless a drag
		// or a scroll is moving it
		if (!dragging && scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				lastMotionX = ev.getX();
				lastMotionY = ev.getY();
				// A touch during a scroll takes the scroll over
				dragging = !scroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				checkStartDrag(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}
	
	/**
	 * A drag starts once the finger has moved more than the touch slop, and more horizontally than
	 * vertically.
	 */
	private void checkStartDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - lastMotionX);
		float dy = Math.abs(ev.getY() - lastMotionY);
		if (!dragging && dx > touchSlop && dx > dy) {
			dragging = true;
			lastMotionX = ev.getX();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
					removeCallbacks(scrollStep);
				}
				lastMotionX = ev.getX();
				lastMotionY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				checkStartDrag(ev);
				if (dragging) {
					int maxScrollX = Math.max(0, (getChildCount() - 1) * getWidth());
					int scrollX = (int) (getScrollX() + lastMotionX - ev.getX());
					lastMotionX = ev.getX();
					scrollTo(Math.max(0, Math.min(scrollX, maxScrollX)), 0);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
					int velocityX = (int) velocityTracker.getXVelocity();
					int screen;
					if (velocityX > snapVelocity && currentScreen > 0) {
						screen = currentScreen - 1;
					} else if (velocityX < -snapVelocity && currentScreen < getChildCount() - 1) {
						screen = currentScreen + 1;
					} else {
						screen = nearestScreen();
					}
					setCurrentScreen(screen, true);
				}
				endTouch();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					setCurrentScreen(nearestScreen(), true);
				}
				endTouch();
				break;
		}
		return true;
	}
	
	private int nearestScreen() {
		int width = getWidth();
		return width > 0 ? (getScrollX() + width / 2) / width : currentScreen;
	}
	
	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
