package es.valridor.lib.util.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A single day cell of a month calendar
 * 
 */
public class Cell {

	// Boundary box
	protected Rect mBound = null;

	// Displayed day in this cell
	protected int mDayOfMonth = 1;
	/**
	 * The today pair swaps in white text on a gray background; the other pair draws black text on
	 * white.
	 */
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint mBackgroundPaint = new Paint();
	protected Paint mTodayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint mTodayBackgroundPaint = new Paint();

	protected Paint redDotPaint = new Paint();
	protected Paint blackDotPaint = new Paint();

	private boolean today = false;
	private Rect mBackgroundBounds;
	private boolean positiveDot = false;
	private boolean negativeDot = false;
	private boolean highlighted = false;
	private Drawable highlightDrawable;

	/**
	 * Constructor of <link>Cell</link>
	 * 
	 * @param dayOfMon
	 *            the day of monht of the cell
	 * @param rect
	 *            the bounding box of the cell
	 * @param textSize
	 *            the size of the text
	 */
	public Cell(final int dayOfMon, final Rect rect, final float textSize) {
		// Starts with neither dot shown.
		this(dayOfMon, rect, textSize, false, false);
	}

	/**
	 * Constructor of <link>Cell</link>
	 * 
	 * @param dayOfMon
	 *            the day of monht of the cell
	 * @param rect
	 *            the bounding box of the cell
	 * @param textSize
	 *            the size of the text
	 * @param negativeDot
	 *            if draw a red dot
	 * @param positiveDot
	 *            if draw a black dot
	 */
	public Cell(final int dayOfMon, final Rect rect, final float textSize, final boolean negativeDot, final boolean positiveDot) {
		mDayOfMonth = dayOfMon;
		mBound = rect;

		// Sizes that are zero, negative or NaN fall back to 26, since NaN > 0 is false.
		mPaint.setTextSize(textSize > 0 ? textSize : 26);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Style.FILL);

		// Same rule written the other way round, so both text paints always share one size, which
		// the shared dy relies on.
		mTodayPaint.setTextSize(!(textSize > 0) ? 26 : textSize);
		mTodayPaint.setColor(Color.WHITE);
		mTodayPaint.setStyle(Style.FILL);

		mBackgroundPaint.setColor(Color.WHITE);

		mTodayBackgroundPaint.setColor(Color.GRAY);

		// This is a copy made now. Later changes to the passed Rect move hit testing and the text,
		// but not the background or the dots. With margin 0 it matches the bound exactly.
		mBackgroundBounds = new Rect();
		int margin = 0;
		mBackgroundBounds.bottom = mBound.bottom - margin;
		mBackgroundBounds.top = mBound.top + margin;
		mBackgroundBounds.left = mBound.left + margin;
		mBackgroundBounds.right = mBound.right - margin;

		redDotPaint.setColor(0xffcf2b2d);
		blackDotPaint.setColor(Color.BLACK);

		// The int cast applies before the division: a width of 31.6 gives 31, then dx is 15.
		dx = (int) mPaint.measureText(String.valueOf(mDayOfMonth)) / 2;
		// dy is shared but they're the same since the paint of today and common
		// is the same for the size
		dy = (int) (-mPaint.ascent() + mPaint.descent()) / 2;

		// Dot rects have zero height; drawDot uses only left, top and width. For a 60x60 cell at
		// the origin: top is 45, v is 10 and p is 3 (p / 2 is 1), so the dots are centered at x
		// 30, 19 and 41 with radius 5.
		int top = rect.centerY() + rect.height() / 4;
		int v = rect.width() / 6;
		int p = rect.width() / 20;
		int left = rect.centerX();
		int right = left + v;
		centerDot = new Rect(left, top, right, top);

		left = rect.centerX() - v - p / 2;
		right = left + v;
		leftDot = new Rect(left, top, right, top);

		left = rect.centerX() + v + p / 2;
		right = left + v;

		rightDot = new Rect(left, top, right, top);

		this.positiveDot = positiveDot;
		this.negativeDot = negativeDot;

	}

	int dx; // the x padding of the text

	int dy; // the y padding of the text

	private Rect centerDot;
	private Rect leftDot;
	private Rect rightDot;

	/**
	 * Draw the cell and its number on the canvas
	 * 
	 * @param canvas
	 *            the canvas where the number of the day and its boundaries will
	 *            be drawn
	 */
	protected void draw(final Canvas canvas) {
		Paint bg = mBackgroundPaint;
		Paint fg = mPaint;
		// Today swaps both the background and the text paint.
		if (today) {
			bg = mTodayBackgroundPaint;
			fg = mTodayPaint;
		}
		// A highlight with a drawable replaces the background but keeps the chosen text paint.
		// Without a drawable the flag has no effect.
		if (highlighted && highlightDrawable != null) {
			// Bounds are set just before each draw, so one drawable can be shared by many cells.
			highlightDrawable.setBounds(mBackgroundBounds);
			highlightDrawable.draw(canvas);
		} else {
			canvas.drawRect(mBackgroundBounds, bg);
		}

		int x = mBound.centerX() - dx;
		// centerY is used as the text baseline, so the digits sit above the center.
		int y = mBound.centerY();

		canvas.drawText(String.valueOf(mDayOfMonth), x, y, fg);

		// With both flags the black dot goes left and the red one right. With one flag a single
		// dot is centered.
		if (positiveDot && negativeDot) {
			drawDot(canvas, leftDot, blackDotPaint);
			drawDot(canvas, rightDot, redDotPaint);
		} else {
			if (positiveDot) {
				drawDot(canvas, centerDot, blackDotPaint);
			} else if (negativeDot) {
				drawDot(canvas, centerDot, redDotPaint);
			}
		}

	}

	/**
	 * Draws an auxiliary dot centered at the top-left corner of the given
	 * rect, with half its width as radius
	 * 
	 * @param canvas
	 * @param r
	 * @param paint
	 */
	protected void drawDot(final Canvas canvas, final Rect r, final Paint paint) {
		// The radius uses integer division, so odd widths round down.
		canvas.drawCircle(r.left, r.top, r.width() / 2, paint);
	}

	/**
	 * Get the day of the month for this cell
	 * 
	 * @return The day of the month of this cell
	 */
	public int getDayOfMonth() {
		return mDayOfMonth;
	}

	/**
	 * Check if a touch point is in our bound
	 * 
	 * @param x
	 *            the x coordinate of the point
	 * @param y
	 *            the y coordinate of the point
	 * @return true if the point (x, y) is inside of our bounds
	 */
	public boolean hitTest(final int x, final int y) {
		// Rect.contains includes the left and top edges and excludes right and bottom, so a point
		// on a shared edge matches only one of two touching cells.
		return mBound.contains(x, y);
	}

	/**
	 * Get the boundary box of the cell that is used for hit testing
	 * 
	 * @return The bounding box of the cell
	 */
	public Rect getBound() {
		// Returns the stored Rect itself; changing it moves hit testing but not the background or
		// the dots.
		return mBound;
	}

	@Override
	public String toString() {
		return String.valueOf(mDayOfMonth) + "(" + mBound.toString() + ")";
	}

	/**
	 * Sets if the Cell returned represents the current day
	 * 
	 * @param b
	 *            true if the cell returned represents the current day
	 */
	public void setToday(final boolean b) {
		today = b;

	}

	/**
	 * Checks if the Cell returned represents the current day
	 * 
	 * @return true if the cell returned represents the current day
	 */
	public boolean isToday() {
		return today;
	}

	/**
	 * Checks if the day has a black dot
	 * 
	 * @return true there are black dot, false otherwise
	 */
	public boolean isPositiveDot() {
		return positiveDot;
	}

	/**
	 * Sets if the day has a black dot
	 * 
	 * @param positiveDot
	 *            true there are black dot, false otherwise
	 */
	public void setPositiveDot(final boolean positiveDot) {
		this.positiveDot = positiveDot;
	}

	/**
	 * Checks if the day has a red dot
	 * 
	 * @return true there are red dot, false otherwise
	 */
	public boolean isNegativeDot() {
		return negativeDot;
	}

	/**
	 * Sets if the day has a red dot
	 * 
	 * @param negativeDot
	 *            true there are red dot, false otherwise
	 */
	public void setNegativeDot(final boolean negativeDot) {
		this.negativeDot = negativeDot;
	}

	/**
	 * Sets if the cell is highlighted
	 * 
	 * @param b
	 *            true if the cell is highlighted, meaning selected by the user
	 */
	public void setHighlighted(final boolean b) {
		highlighted = b;
	}

	/**
	 * Sets the highlight drawable. It is used when drawing a cell highlighted
	 * 
	 * @param highlightDrawable
	 *            the highlightDrawable to set
	 */
	public void setHighlightDrawable(final Drawable highlightDrawable) {
		this.highlightDrawable = highlightDrawable;
	}

}
