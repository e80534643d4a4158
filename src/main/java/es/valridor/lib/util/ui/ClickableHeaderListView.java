/*
 * A ListView that puts a subclass-supplied container in its header and its footer and, when one is
 * clicked while the list is closed, animates that container's height until its bottom edge reaches
 * about 90% of the screen height. A finger lifted anywhere on the list while it is opened animates
 * the same container back to its default height. A single state field (CLOSED, OPENING, OPENED,
 * CLOSING) is shared by the click handlers, the animators, touch dispatch and the item-click
 * wrappers. Each animation frame goes through setPadding, which sets the container's layout height
 * to its default height plus an offset. Item clicks reach the caller's listeners only while the
 * state is CLOSED.
 */
package es.valridor.lib.util.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import es.valridor.lib.animation.TValueAnimator;
import es.valridor.lib.view.TDisplay;

/**
 * Shows the header and footer on click and run an animation that drags all the
 * list down
 */
public abstract class ClickableHeaderListView extends ListView implements AbsListView.OnScrollListener {
	/** The duration of the bounce animations */
	private static final int BOUNCE_ANIMATION_DURATION = 200;

	/** Represents the state of the header */
	private enum State {
		CLOSED, OPENED, OPENING, CLOSING
	}

	/**
	 * Selects which container setPadding and the animators resize, and which one a touch release
	 * should collapse.
	 */
	private enum OwnViewType {
		HEADER, FOOTER
	}

	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;

	/** Internal state of the list */
	private State state;
	/**
	 * Offset captured when an opening or footer closing animation starts and used as the base that
	 * each animated value is added to or subtracted from.
	 */
	private int headerPadding;
	private int footerPadding;

	/** Container of the header view */
	private ViewGroup headerContainer;

	/** Container of the footer view */
	private ViewGroup footerContainer;

	/** The default header height */
	private int defaultHeaderHeight = 0;
	private int defaultFooterHeight = 0;

	/**
	 * Upper bound for an opened container, set once in init from the screen height.
	 */
	private int maxHeightSize;

	/**
	 * Checked in dispatchTouchEvent; when found false it is reset to true and that event is
	 * swallowed.
	 */
	private boolean allowMovement = true;

	/** Which container was last opened */
	private OwnViewType openedType = OwnViewType.HEADER;

	public ClickableHeaderListView(final Context context) {
		super(context);
		init();

		// Only this constructor registers the list as its own scroll listener; both scroll
		// callbacks are empty.
		setOnScrollListener(this);
	}

	public ClickableHeaderListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClickableHeaderListView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
		// Only stores the caller's listener; the real listener on the ListView is the wrapper
		// installed in init, which filters by state and shifts positions.
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public void setOnItemLongClickListener(final OnItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;
	}

	/**
	 * Checks if the header is being resized
	 * 
	 * @return true if it is opening or closing, false otherwise
	 */
	private boolean isResizing() {
		return state == State.OPENING || state == State.CLOSING;
	}

	/**
	 * Inits the value of the list
	 */
	@SuppressLint("NewApi")
	private void init() {
		setVerticalFadingEdgeEnabled(false);

		Point ptdP = TDisplay.getScreenDimensions(getContext());
		// Ninety percent of the screen height, truncated to int; for example a 1920 px tall screen
		// gives 1728.
		maxHeightSize = Double.valueOf(ptdP.y * 0.9d).intValue();

		setupHeader();
		setupFooter();

		// The default heights can only be read after the first layout pass, so a one-shot global
		// layout listener records them then.
		ViewTreeObserver vto = headerContainer.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new PTROnGlobalLayoutListener());
		// Calls the superclass setters directly because the overrides in this class only save the
		// caller's listener.
		super.setOnItemClickListener(new PTROnItemClickListener());
		super.setOnItemLongClickListener(new PTROnItemLongClickListener());
	}

	/**
	 * Setup the header view in the ListView
	 */
	private void setupHeader() {
		headerContainer = inflateHeader(getContext());
		if (headerContainer != null) {
			// These must be AbsListView.LayoutParams, since setPadding casts the container's
			// params to that type before changing the height.
			headerContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
			headerContainer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					clickOnHeader(v);

				}
			});
			// Added as a non-selectable header, so it is not an adapter item; taps reach it
			// through its own OnClickListener. It still counts in getHeaderViewsCount, which the
			// item-click wrappers subtract.
			addHeaderView(headerContainer, null, false);
			// If both inflate methods return null, state stays null, so the item-click wrappers
			// never forward and clicks never open anything.
			state = State.CLOSED;
			// Before the first layout pass getHeight returns 0; the measured value is recorded
			// later by PTROnGlobalLayoutListener.
			defaultHeaderHeight = headerContainer.getHeight();
		}
	}

	/**
	 * Setup the footer view in the ListView
	 */
	private void setupFooter() {
		footerContainer = inflateFooter(getContext());
		if (footerContainer != null) {
			footerContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
			footerContainer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					clickOnFooter(v);

				}
			});
			addFooterView(footerContainer, null, false);
			state = State.CLOSED;
			defaultFooterHeight = footerContainer.getHeight();
		}
	}

	/**
	 * Click on header (listener to the headerContainer click event)
	 * 
	 * @param v
	 *            the header view clicked
	 */
	private void clickOnHeader(final View v) {
		// Only a closed list starts opening, so a click during an animation or while already open
		// does nothing; openedType records which container a later touch release should collapse.
		if (state == State.CLOSED) {
			state = State.OPENING;
			openedType = OwnViewType.HEADER;
			bounceForwardHeader();
		}
	}

	/**
	 * Click on footer (listener to the footerContainer click event)
	 * 
	 * @param v
	 *            the footer view clicked
	 */
	private void clickOnFooter(final View v) {
		if (state == State.CLOSED) {
			state = State.OPENING;
			openedType = OwnViewType.FOOTER;
			bounceForwardFooter();
		}
	}

	/**
	 * Bounce back the header to collapse it
	 */
	@SuppressLint("NewApi")
	private void bounceBackHeader() {
		// Shrinks the header padding from its current value down to 0. A cancel
		// leaves the state OPENED.
		TValueAnimator anim = new TValueAnimator(headerContainer.getLayoutParams().height - defaultHeaderHeight, 0) {

			@Override
			public void onTAnimationUpdate(final TValueAnimator animation) {
				setPadding((Integer) animation.getAnimatedValue(), OwnViewType.HEADER);
			}

			@Override
			public void onTAnimationStart(final TValueAnimator animation) {
				onStartAnimation(false);
			}

			@Override
			public void onTAnimationRepeat(final TValueAnimator animation) {
			}

			@Override
			public void onTAnimationEnd(final TValueAnimator animation) {
				state = State.CLOSED;
				onStopAnimation(false);
			}

			@Override
			public void onTAnimationCancel(final TValueAnimator animation) {
				state = State.OPENED;
			}
		};
		anim.setDuration(BOUNCE_ANIMATION_DURATION);
		anim.start();
	}

	/**
	 * Bounce back the footer to collapse it
	 */
	@SuppressLint("NewApi")
	private void bounceBackFooter() {
		final int hpadding = footerPadding;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// The value runs from maxHeightSize minus the default footer height down to 0 and is
			// subtracted from the offset captured at start.
			com.nineoldandroids.animation.ValueAnimator anim = com.nineoldandroids.animation.ValueAnimator.ofInt(maxHeightSize - defaultFooterHeight, 0);

			anim.setDuration(BOUNCE_ANIMATION_DURATION);
			anim.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(final com.nineoldandroids.animation.ValueAnimator animation) {
					setPadding(hpadding - (Integer) animation.getAnimatedValue(), OwnViewType.FOOTER);
				}
			});

			anim.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(final com.nineoldandroids.animation.Animator animation) {
					onStartAnimation(false);
				}

				@Override
				public void onAnimationRepeat(final com.nineoldandroids.animation.Animator animation) {
				}

				@Override
				public void onAnimationEnd(final com.nineoldandroids.animation.Animator animation) {
					state = State.CLOSED;
					onStopAnimation(false);
				}

				@Override
				public void onAnimationCancel(final com.nineoldandroids.animation.Animator animation) {
					// A cancelled collapse puts the state back to OPENED, so the next finger lift
					// tries to close again.
					state = State.OPENED;
				}
			});
			anim.start();
		} else {
			android.animation.ValueAnimator anim = android.animation.ValueAnimator.ofInt(maxHeightSize - defaultFooterHeight, 0);
			anim.setDuration(BOUNCE_ANIMATION_DURATION);
			anim.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(final android.animation.ValueAnimator animation) {
					setPadding(hpadding - (Integer) animation.getAnimatedValue(), OwnViewType.FOOTER);
				}
			});

			anim.addListener(new android.animation.Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(final android.animation.Animator animation) {
					onStartAnimation(false);
				}

				@Override
				public void onAnimationRepeat(final android.animation.Animator animation) {
				}

				@Override
				public void onAnimationEnd(final android.animation.Animator animation) {
					state = State.CLOSED;
					onStopAnimation(false);
				}

				@Override
				public void onAnimationCancel(final android.animation.Animator animation) {
					state = State.OPENED;
				}
			});
			anim.start();
		}

	}

	/**
	 * Bounce forward the header to expand it
	 */
	@SuppressLint("NewApi")
	private void bounceForwardHeader() {
		final int hpadding = headerPadding;

		int[] location = new int[2];
		this.getLocationOnScreen(location);

		// Before Honeycomb the NineOldAndroids ValueAnimator is used, otherwise the platform one;
		// both branches install the same update and lifecycle callbacks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Target offset is the room left below the header: for a 1728 px limit, a 100 px
			// default height, the list top at 200 px on screen and an offset of 0, the value ends
			// at 1428, so the header becomes 1528 px tall and its bottom sits at 1728 px.
			com.nineoldandroids.animation.ValueAnimator anim = com.nineoldandroids.animation.ValueAnimator
					.ofInt(maxHeightSize - defaultHeaderHeight - location[1] - headerPadding);

			anim.setDuration(BOUNCE_ANIMATION_DURATION);
			anim.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(final com.nineoldandroids.animation.ValueAnimator animation) {
					setPadding(hpadding + (Integer) animation.getAnimatedValue(), OwnViewType.HEADER);
				}
			});
			anim.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(final com.nineoldandroids.animation.Animator animation) {
					onStartAnimation(true);
				}

				@Override
				public void onAnimationRepeat(final com.nineoldandroids.animation.Animator animation) {
				}

				@Override
				public void onAnimationEnd(final com.nineoldandroids.animation.Animator animation) {
					state = State.OPENED;
					onStopAnimation(true);
				}

				// A cancelled expansion returns the state to CLOSED while the container keeps
				// whatever height it had reached.
				@Override
				public void onAnimationCancel(final com.nineoldandroids.animation.Animator animation) {
					state = State.CLOSED;
				}
			});
			anim.start();

		} else {
			final StringBuilder sb = new StringBuilder();

			android.animation.ValueAnimator anim = android.animation.ValueAnimator
					.ofInt(maxHeightSize - defaultHeaderHeight - location[1] - headerPadding);

			anim.setDuration(BOUNCE_ANIMATION_DURATION);

			anim.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(final android.animation.ValueAnimator animation) {
					sb.append(animation.getAnimatedValue()).append(" ");
					setPadding(hpadding + (Integer) animation.getAnimatedValue(), OwnViewType.HEADER);
				}
			});
			anim.addListener(new android.animation.Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(final android.animation.Animator animation) {
					onStartAnimation(true);

				}

				@Override
				public void onAnimationRepeat(final android.animation.Animator animation) {

				}

				@Override
				public void onAnimationEnd(final android.animation.Animator animation) {
					state = State.OPENED;
					onStopAnimation(true);

				}

				@Override
				public void onAnimationCancel(final android.animation.Animator animation) {
					state = State.CLOSED;

				}
			});
			anim.start();
		}
	}

	/**
	 * Bounce forward the footer to expand it
	 */
	@SuppressLint("NewApi")
	private void bounceForwardFooter() {
		final int hpadding = footerPadding;

		int[] location = new int[2];
		this.getLocationOnScreen(location);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Same calculation as for the header: the limit minus the default footer height, the
			// list's top on screen and the current footer offset.
			com.nineoldandroids.animation.ValueAnimator anim = com.nineoldandroids.animation.ValueAnimator
					.ofInt(maxHeightSize - defaultFooterHeight - location[1] - footerPadding);

			anim.setDuration(BOUNCE_ANIMATION_DURATION);
			anim.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(final com.nineoldandroids.animation.ValueAnimator animation) {
					setPadding(hpadding + (Integer) animation.getAnimatedValue(), OwnViewType.FOOTER);
				}
			});
			anim.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(final com.nineoldandroids.animation.Animator animation) {
					onStartAnimation(true);
				}

				@Override
				public void onAnimationRepeat(final com.nineoldandroids.animation.Animator animation) {
				}

				@Override
				public void onAnimationEnd(final com.nineoldandroids.animation.Animator animation) {
					state = State.OPENED;
					onStopAnimation(true);
				}

				@Override
				public void onAnimationCancel(final com.nineoldandroids.animation.Animator animation) {
					state = State.CLOSED;
				}
			});
			anim.start();

		} else {
			android.animation.ValueAnimator anim = android.animation.ValueAnimator
					.ofInt(maxHeightSize - defaultFooterHeight - location[1] - footerPadding);

			anim.setDuration(BOUNCE_ANIMATION_DURATION);

			anim.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(final android.animation.ValueAnimator animation) {
					setPadding(hpadding + (Integer) animation.getAnimatedValue(), OwnViewType.FOOTER);
				}
			});
			anim.addListener(new android.animation.Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(final android.animation.Animator animation) {
					onStartAnimation(true);

				}

				@Override
				public void onAnimationRepeat(final android.animation.Animator animation) {

				}

				@Override
				public void onAnimationEnd(final android.animation.Animator animation) {
					state = State.OPENED;
					onStopAnimation(true);

				}

				@Override
				public void onAnimationCancel(final android.animation.Animator animation) {
					state = State.CLOSED;

				}
			});
			anim.start();
		}
	}

	/**
	 * Sets the height of the header or footer container to its default height
	 * plus the given padding
	 * 
	 * @param padding
	 *            the new padding
	 * @param type
	 *            whether the header or the footer is resized
	 */
	private void setPadding(final int padding, final OwnViewType type) {
		if (type == OwnViewType.HEADER) {
			@SuppressWarnings("unused")
			int previousPadding = headerPadding;
		} else {
			@SuppressWarnings("unused")
			int previousPadding = footerPadding;
		}

		// Picks the default height and container for the requested type; the local named
		// headerContainer refers to the footer when type is FOOTER.
		int mdefaultHeight;
		if (type == OwnViewType.HEADER) {
			mdefaultHeight = defaultHeaderHeight;
		} else {
			mdefaultHeight = defaultFooterHeight;
		}
		ViewGroup headerContainer;
		if (type == OwnViewType.HEADER) {
			headerContainer = this.headerContainer;
		} else {
			headerContainer = this.footerContainer;
		}
		final int mpadding = padding;
		final AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerContainer.getLayoutParams();
		// The height is always the recorded default plus the offset, so an offset of 0 restores
		// the default size.
		lp.height = mdefaultHeight + mpadding;
		headerContainer.setLayoutParams(lp);

		// Asks the list to lay out again so the new container height shows on this animation
		// frame.
		requestLayout();
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean consumed = false;
		// While opened, lifting a finger anywhere on the list collapses the opened container, and
		// the event is not passed on.
		if (state == State.OPENED) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				state = State.CLOSING;
				if (openedType == OwnViewType.FOOTER) {
					bounceBackFooter();
				} else {
					bounceBackHeader();
				}
				consumed = true;
			}
		}
		// Events not consumed by the collapse above, including every event while closed or
		// animating, go to the normal ListView handling.
		if (!consumed) {
			consumed = super.onTouchEvent(event);
		}
		return consumed;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// While a container is opening or closing, every event is reported as consumed without
		// reaching the list or its children, so scrolling and item taps cannot interrupt the
		// animation.
		boolean consumed = true;
		if (!allowMovement || isResizing()) {
			allowMovement = true;
		} else {
			consumed = super.dispatchTouchEvent(ev);
		}
		return consumed;
	}

	/**
	 * Runs once, after the first layout: it resets each laid-out container to offset 0 and records
	 * its measured height as the default, then unregisters itself.
	 */
	private class PTROnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			int height;

			if (headerContainer != null) {
				height = headerContainer.getHeight();
				// Skipped while resizing, so an animation already in progress is not reset to
				// offset 0.
				if (height > 0 && !isResizing()) {
					setPadding(0, OwnViewType.HEADER);
					// The height read here is still the one from the layout just completed,
					// because the params set by setPadding take effect only at the next layout
					// pass.
					defaultHeaderHeight = headerContainer.getHeight();
				}
			}

			if (footerContainer != null) {
				height = footerContainer.getHeight();
				if (height > 0 && !isResizing()) {
					setPadding(0, OwnViewType.FOOTER);
					defaultFooterHeight = footerContainer.getHeight();
				}
			}

			// Removing the listener means later layout changes do not update the default heights.
			getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}

	private class PTROnItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
			// Positions are shifted by the header count so the caller sees adapter positions; with
			// one header, list position 3 is reported as 2.
			if (onItemClickListener != null && state == State.CLOSED) {
				onItemClickListener.onItemClick(adapterView, view, position - getHeaderViewsCount(), id);
			}
		}
	}

	private class PTROnItemLongClickListener implements OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
			boolean consumed = false;
			if (onItemLongClickListener != null && state == State.CLOSED) {
				// Returns false when the long click is not forwarded, leaving the press to the
				// list's default handling.
				consumed = onItemLongClickListener.onItemLongClick(adapterView, view, position - getHeaderViewsCount(), id);
			}
			return consumed;
		}
	}

	/**
	 * Inflates the view header to use it. Called only once in the construction
	 * of the object
	 * 
	 * @param context
	 *            the context to be used when inflating the view
	 * @return the root view of the inflated header
	 */
	protected abstract ViewGroup inflateHeader(Context context);

	/**
	 * Inflates the view footer to use it. Called only once in the construction
	 * of the object
	 * 
	 * @param context
	 *            the context to be used when inflating the view
	 * @return the root view of the inflated footer
	 */
	protected abstract ViewGroup inflateFooter(Context context);

	/**
	 * Starts the opening/collapsing animation
	 * 
	 * @param opening
	 *            true if the header is opening, false if the header is
	 *            collapsing
	 */
	protected abstract void onStartAnimation(boolean opening);

	/**
	 * Stops the opening/collapsing animation
	 * 
	 * @param opening
	 *            true if the header is opened, false if the header is closed
	 */
	protected abstract void onStopAnimation(boolean opening);
}
