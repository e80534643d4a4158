/*
 * Draws one dot per page in a row, sized from dp constants scaled by the density at construction;
 * setPageCount remeasures and redraws, while setCurrentPage only redraws, since the size depends
 * on the count alone.
 */
package es.valridor.lib.util.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots, centred, with the current page's dot highlighted. A current page outside
 * 0..pageCount-1 highlights none.
 */
public class PageControl extends View {
	
	private static final int DOT_RADIUS = 3;
	private static final int DOT_SPACING = 12;
	private static final int COLOR_CURRENT = Color.WHITE;
	private static final int COLOR_OTHER = 0x80FFFFFF;
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final float spacing;
	
	/**
	 * Zero pages draws nothing and measures to just the padding.
	 */
	private int pageCount = 0;
	private int currentPage = 0;
	
	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		radius = DOT_RADIUS * density;
		spacing = DOT_SPACING * density;
	}
	
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		requestLayout();
		invalidate();
	}
	
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot takes one spacing of width, so 5 pages at density 2 ask for ceil(5 * 24) = 120
		// px plus padding; resolveSize lets the parent's spec cap or override that.
		int width = (int) Math.ceil(pageCount * spacing) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// Centres are spacing apart, the whole row centred between the paddings
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (pageCount - 1) * spacing) / 2f;
		// With 5 pages, 24 px spacing and 200 px inner width, the first centre is (200 - 96) / 2 =
		// 52 px past the left padding, and the last is at 148.
		for (int i = 0; i < pageCount; i++) {
			paint.setColor(i == currentPage ? COLOR_CURRENT : COLOR_OTHER);
			canvas.drawCircle(x + i * spacing, cy, radius, paint);
		}
	}
}
