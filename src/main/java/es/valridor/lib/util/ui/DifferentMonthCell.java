/*
 * Calendar cell for a day outside the displayed month. It is painted light gray and ignores
 * highlighting, and it records whether the day belongs to the previous or the following month.
 */
package es.valridor.lib.util.ui;

import android.graphics.Color;
import android.graphics.Rect;

public class DifferentMonthCell extends Cell {
	
	private boolean prev = true;

	public DifferentMonthCell(int dayOfMon, Rect rect, float fixedHeight, boolean prev) {
		this(dayOfMon, rect, fixedHeight, false, false, prev);
	}
	
	
	public DifferentMonthCell(int dayOfMon, Rect rect, float fixedHeight, boolean withEvent, boolean highlited, boolean prev) {
		super(dayOfMon, rect, fixedHeight, withEvent, highlited);
		mPaint.setColor(Color.LTGRAY);
		this.prev = prev;
	}

	@Override
	public void setHighlighted(boolean highlighted) {
		//Empty. This is a disabled cell
	}
	
	/**
	 * True for a day of the previous month and false for one of the following month.
	 */
	public boolean isPreviousMonth() {
		return prev;
	}

}
