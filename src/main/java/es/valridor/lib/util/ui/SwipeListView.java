/*
 * A ListView that adds a header view from the subclass and lets the user drag it taller from the
 * top of the list. On release it animates the header either out to full size or back to zero. The
 * header's height is always defaultHeaderHeight plus headerPadding, and every resize goes through
 * setHeaderPadding. onTouchEvent moves a small State value between RESIZING, BOUNCING and
 * PULL_TO_REFRESH. dispatchTouchEvent and the wrapped item listeners read that state to decide
 * whether events reach the list or the caller. init runs from every constructor, and a one-shot
 * layout listener measures the header after its first layout.
 */
package es.valridor.lib.util.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * ListView to achieve Swipe Pull to Refresh.
 *
 */
public abstract class SwipeListView extends ListView
  implements AbsListView.OnScrollListener {
  private static final float PULL_RESISTANCE = 1.0f;

  /**
   * Length in milliseconds of both bounce animations, forward and back.
   */
  private static final int BOUNCE_ANIMATION_DURATION = 300;

  private static final float BOUNCE_OVERSHOOT_TENSION = 1.4f;

  /**
   * Caller's listeners are kept here, not in the superclass, because init installs wrappers in the
   * superclass that forward to these.
   */
  private OnItemClickListener onItemClickListener;
  private OnItemLongClickListener onItemLongClickListener;


  private boolean hasResetHeader;


  /**
   * When true, onTouchEvent consumes every touch while the state is REFRESHING.
   */
  private boolean lockScrollWhileRefreshing;
  private boolean showLastUpdatedText;

  /**
   * Filled from the default display in init; only the height is used, to derive maxHeaderSize.
   */
  private Point screenDimensions = new Point();
  private boolean allowMovement;
  private final int IDLE_DISTANCE = 5;
  /**
   * Base header height. It is 0 until the layout listener reads the measured height, because a
   * view has no size before its first layout.
   */
  private int defaultHeaderHeight = 0;
  private boolean bounceBackHeader;
  private State state;
  /**
   * Padding at the moment a drag starts, added back on each move so a drag continues from the
   * header's current size.
   */
  private float mScrollStartY;

  /**
   * Extra header height beyond the default; the move handler clamps it to 0 through maxHeaderSize
   * minus defaultHeaderHeight.
   */
  private int headerPadding;
  /**
   * Tallest the header may grow: 80% of the screen height, e.g. 1920 px gives 1536.
   */
  private int maxHeaderSize;
  /**
   * Static, so one value is shared by every instance of this list.
   */
  private static int measuredHeaderHeight;
  private ViewGroup headerContainer;
  /**
   * Y where the current drag began. A value of -1 means the press started with the header above
   * the top, so no drag is anchored yet.
   */
  private float previousY;
  private boolean scrollbarEnabled;


  public SwipeListView(Context context) {
    super(context);
    // Set before init so the first dispatched event is passed on.
    allowMovement = true;
    init(context);
    setOnScrollListener(this);
  }

  public SwipeListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    allowMovement = true;
    init(context);
  }

  public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    allowMovement = true;
    init(context);
  }


  /**
   * Stored rather than handed to the superclass, which keeps the wrapper installed by init; the
   * wrapper adjusts positions and filters by state.
   */
  public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
  }

  public void setOnItemLongClickListener(
    OnItemLongClickListener onItemLongClickListener) {
    this.onItemLongClickListener = onItemLongClickListener;
  }


  public boolean isRefreshing() {
    return state == State.REFRESHING;
  }

  /**
   * Sets whether the list should be 'locked' during refreshing.
   * 
   * @param lockScrollWhileRefreshing
   *          Whether to lock the list or not
   */
  public void setLockScrollWhileRefreshing(boolean lockScrollWhileRefreshing) {
    this.lockScrollWhileRefreshing = lockScrollWhileRefreshing;
  }


  public ViewGroup getHeaderContainer() {
    return headerContainer;
  }



  /**
   * Called from each constructor, so inflateHeader runs before any subclass field initializers or
   * constructor body. The header must exist before it is added as a header view and before the
   * layout listener is attached.
   */
  @SuppressLint("NewApi")
  private void init(Context c) {
    setVerticalFadingEdgeEnabled(false);

    WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // Before API 13 only getWidth and getHeight exist on Display; later versions fill the Point
    // with getSize.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
      screenDimensions.set(display.getWidth(), display.getHeight());
    } else {
      display.getSize(screenDimensions);
    }
    maxHeaderSize = Double.valueOf(screenDimensions.y * 0.8).intValue();

    headerContainer = inflateHeader(getContext());
    headerContainer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT));
    // Normally 0 here, since the header has not been laid out yet.
    defaultHeaderHeight = headerContainer.getHeight();

    addHeaderView(headerContainer);
    setState(State.PULL_TO_REFRESH);

    scrollbarEnabled = isVerticalScrollBarEnabled();

    ViewTreeObserver vto = headerContainer.getViewTreeObserver();
    // Deferred until the first layout, when the header's real height is known.
    vto.addOnGlobalLayoutListener(new PTROnGlobalLayoutListener());

    super.setOnItemClickListener(new PTROnItemClickListener());
    super.setOnItemLongClickListener(new PTROnItemLongClickListener());

  }

  /**
   * Applies the height change and requests a layout so the list remeasures the header row.
   */
  private void setHeaderPadding(int padding) {
    headerPadding = padding;

    AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerContainer.getLayoutParams();
    lp.height = defaultHeaderHeight + headerPadding;
    headerContainer.setLayoutParams(lp);
    requestLayout();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = false;
    // Because && binds tighter than ||, touches are handled whenever locking is off. With locking
    // on, they are handled only when not refreshing and no view animation is running.
    if (!lockScrollWhileRefreshing
      || state != State.REFRESHING
      && (getAnimation() == null || getAnimation().hasEnded())) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
          if (headerPadding != 0) {
            setState(State.BOUNCING);
            // Release decides the bounce direction from a third of the drag range. With max 1536
            // and default 100 the range is 1436, giving a threshold of 478: padding 500 bounces
            // forward, 300 bounces back.
            int threshold = (maxHeaderSize - defaultHeaderHeight) / 3;
            if (headerPadding > threshold) {
              bounceForwardHeader();
            } else {
              bounceBackHeader();
            }
          } else {
            setState(State.PULL_TO_REFRESH);
          }
          break;

        case MotionEvent.ACTION_DOWN:
          // A drag can only start when the header's top is at or below the list's top, that is,
          // when the list is scrolled to its start.
          if (headerContainer.getTop() >= 0) {
            previousY = event.getY();
            setState(State.RESIZING);
            mScrollStartY = headerPadding;
          } else {
            previousY = -1;
          }
          break;

        case MotionEvent.ACTION_MOVE:
          // A press that began mid-list can still start a drag once scrolling brings the header to
          // the top.
          if (previousY < 0 && headerContainer.getTop() >= 0) {
            setState(State.RESIZING);
            previousY = event.getY();
            mScrollStartY = headerPadding;
          }

          if (state == State.RESIZING) {
            // Measured from the anchor, not the previous event, so diff is the total drag
            // distance.
            float diff = event.getY() - previousY;

            // The padding left from an earlier pull is added on every move, so the header grows from
            // its current size. Example: padding 50 plus a 20 px drag gives 70.
            if (mScrollStartY > 0) {
              diff = diff + mScrollStartY;
            }

            int i = maxHeaderSize - defaultHeaderHeight;
            // Clamped to the drag range: with range 1436, diff 1600 gives 1436 and diff -30 gives
            // 0.
            int newHeaderPadding = Math.max(Math.min(Math.round(diff), maxHeaderSize
              - defaultHeaderHeight), 0);
            if (diff > 0 && newHeaderPadding > 0) {

              allowMovement = false;
            } else
              if (newHeaderPadding == 0) {
                setState(State.PULL_TO_REFRESH);
              }

            // The event is consumed only when the header actually changed size; otherwise it falls
            // through so the list scrolls normally.
            if (newHeaderPadding != headerPadding) {
              setHeaderPadding(newHeaderPadding);
              handled = true;
              break;
            }
          }
          break;
      }
    } else {
      // Touches are swallowed while the list is locked during refreshing
      return true;
    }
    return handled ? true : super.onTouchEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // A pull sets allowMovement to false, so the next event other than a lift is dropped and the
    // assignment returns true, consuming it and re-enabling movement. Every event is consumed while
    // BOUNCING, so bounce listeners must always leave that state.
    if (ev.getAction() == MotionEvent.ACTION_UP) {
      allowMovement = true;
    }
    return allowMovement && state != State.BOUNCING ? super.dispatchTouchEvent(ev) : (allowMovement =
      true);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
    int totalItemCount) {

  }

  /**
   * Animates a value from 0 to the starting padding and subtracts it, so the header shrinks to
   * zero. From 300, a value of 120 gives 180. Pre-Honeycomb uses the nineoldandroids animator,
   * later versions the framework one. Both end and cancel return to PULL_TO_REFRESH, which
   * releases the BOUNCING gate in dispatchTouchEvent.
   */
  @SuppressLint("NewApi")
  private void bounceBackHeader() {
    // Captured once because headerPadding changes on every animation frame.
    final int hpadding = headerPadding;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      ValueAnimator animator = ValueAnimator.ofInt(headerPadding);
      animator.setDuration(BOUNCE_ANIMATION_DURATION);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          setHeaderPadding(hpadding - (Integer) animation.getAnimatedValue());
        }
      });
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) {
          setState(State.PULL_TO_REFRESH);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          setState(State.PULL_TO_REFRESH);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
      });
      animator.start();
    } else {
      android.animation.ValueAnimator animator = android.animation.ValueAnimator.ofInt(headerPadding);
      animator.setDuration(BOUNCE_ANIMATION_DURATION);
      animator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(android.animation.ValueAnimator animation) {
          setHeaderPadding(hpadding - (Integer) animation.getAnimatedValue());
        }
      });
      animator.addListener(new android.animation.Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(android.animation.Animator animation) {

        }

        @Override
        public void onAnimationRepeat(android.animation.Animator animation) {

        }

        @Override
        public void onAnimationEnd(android.animation.Animator animation) {
          setState(State.PULL_TO_REFRESH);
        }

        @Override
        public void onAnimationCancel(android.animation.Animator animation) {
          setState(State.PULL_TO_REFRESH);
        }
      });
      animator.start();
    }
  }

  /**
   * Animates from 0 to the remaining range and adds it to the starting padding, so the header ends
   * at full size. With range 1436 and padding 500, the animator runs 0 to 936. The header stays
   * expanded afterwards, and the state returns to PULL_TO_REFRESH.
   */
  @SuppressLint("NewApi")
  private void bounceForwardHeader() {
    final int hpadding = headerPadding;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      ValueAnimator animator = ValueAnimator.ofInt(maxHeaderSize
        - defaultHeaderHeight
        - headerPadding);
      animator.setDuration(BOUNCE_ANIMATION_DURATION);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          setHeaderPadding(hpadding
            + (Integer) animation.getAnimatedValue());
        }
      });
      animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

        @Override
        public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
          setState(State.PULL_TO_REFRESH);
        }

        @Override
        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
          setState(State.PULL_TO_REFRESH);
        }

        @Override
        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
        }

        @Override
        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
        }
      });
      animator.start();
    } else {
      android.animation.ValueAnimator animator = android.animation.ValueAnimator.ofInt(maxHeaderSize
        - defaultHeaderHeight
        - headerPadding);
      animator.setDuration(BOUNCE_ANIMATION_DURATION);
      animator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(android.animation.ValueAnimator animation) {
          setHeaderPadding(hpadding
            + (Integer) animation.getAnimatedValue());
        }
      });
      animator.addListener(new android.animation.Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(android.animation.Animator animation) {

        }

        @Override
        public void onAnimationRepeat(android.animation.Animator animation) {

        }

        @Override
        public void onAnimationEnd(android.animation.Animator animation) {
          setState(State.PULL_TO_REFRESH);
        }

        @Override
        public void onAnimationCancel(android.animation.Animator animation) {
          setState(State.PULL_TO_REFRESH);
        }
      });
      animator.start();
    }
  }

  /**
   * If the header has scrolled out of view, it is collapsed at once without animation; otherwise,
   * while a view animation runs, only a flag is set.
   */
  private void resetHeader() {
    if (getFirstVisiblePosition() > 0) {
      setHeaderPadding(0);
      setState(State.PULL_TO_REFRESH);
    } else if (getAnimation() != null && !getAnimation().hasEnded()) {
      bounceBackHeader = true;
    }
  }

  /**
   * Only records the state; none of the cases takes any action, and other methods read the field.
   */
  private void setState(State state) {
    this.state = state;
    switch (state) {
      case PULL_TO_REFRESH:
      case BOUNCING:
        break;

      case RELEASE_TO_REFRESH:
        break;

      case REFRESHING:
        break;
    }
  }

  /**
   * Called once from the constructor chain through init. It must return a non-null ViewGroup,
   * because layout params are set on it right away.
   */
  protected abstract ViewGroup inflateHeader(Context context);


  private class HeaderAnimationListener implements Animation.AnimationListener {

    private int height;

    private int translation;

    private State stateAtAnimationStart;

    public HeaderAnimationListener(int translation) {
      this.translation = translation;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      setState(State.PULL_TO_REFRESH);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
  }

  private class PTROnGlobalLayoutListener
    implements ViewTreeObserver.OnGlobalLayoutListener {

    @Override
    public void onGlobalLayout() {
      int initialHeaderHeight = headerContainer.getHeight();
      if (initialHeaderHeight > 0) {
        measuredHeaderHeight = initialHeaderHeight;
        if (measuredHeaderHeight > 0) {
          if (state == State.REFRESHING) {
          } else {
            setHeaderPadding(0);
            requestLayout();
            defaultHeaderHeight = headerContainer.getHeight();
          }
        }
      }

      getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
  }

  /**
   * Forwards clicks only in PULL_TO_REFRESH, so taps during a drag or bounce are dropped. It
   * subtracts the header count so positions match the adapter: with one header, raw position 3
   * becomes 2.
   */
  private class PTROnItemClickListener implements OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
      int position, long id) {
      hasResetHeader = false;

      if (onItemClickListener != null && state == State.PULL_TO_REFRESH) {
        onItemClickListener.onItemClick(adapterView, view,
          position - getHeaderViewsCount(), id);
      }
    }
  }

  /**
   * Returns false when there is no listener or the state is wrong, leaving the long press
   * unconsumed.
   */
  private class PTROnItemLongClickListener implements OnItemLongClickListener {

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view,
      int position, long id) {
      hasResetHeader = false;

      return onItemLongClickListener != null
        && state == State.PULL_TO_REFRESH ? onItemLongClickListener.onItemLongClick(
        adapterView, view,
        position - getHeaderViewsCount(), id) : false;
    }
  }

  /**
   * The shown touch code sets only PULL_TO_REFRESH, RESIZING and BOUNCING. REFRESHING is read by
   * isRefreshing, the scroll lock and the layout listener.
   */
  private enum State {
    PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, RESIZING, BOUNCING,
  }
}
