/*
 * Parses a semicolon-separated list of "x,height" pairs into a SparseIntArray and derives the
 * maximum, minimum, total climb and total descent. Parsing is lazy: every getter calls decodeSlope
 * first, and heights becoming non-null marks the work as done, so it runs at most once.
 */
package es.valridor.vojo.model;

import android.text.TextUtils;
import android.util.SparseIntArray;

public class Slope {

	/**
	 * Fallback for empty or unparsable input: two keys mapped to height 0, shared by every such
	 * Slope.
	 */
	private static final SparseIntArray EMPTY_HEIGHTS = new SparseIntArray(0);
	static {
		EMPTY_HEIGHTS.put(1, 0);
		EMPTY_HEIGHTS.put(2, 0);
	}
	public static final Slope EMPTY_SLOPE = new Slope();

	public String slopeString;
	private SparseIntArray heights;

	private int maxHeight = 0;
	private int minHeight = 0;
	private int verticalRising = 0;
	private int verticalDescent = 0;

	/**
	 * Used only for EMPTY_SLOPE; heights is filled here, so decodeSlope never runs and all
	 * statistics stay 0.
	 */
	private Slope() {
		heights = new SparseIntArray();
		heights.put(1, 0);
	}

	public Slope(String slopeString) {
		this.slopeString = slopeString;
	}

	public SparseIntArray getHeights() {
		decodeSlope();
		return heights;
	}

	public int size() {
		decodeSlope();
		return heights.size();
	}

	public int getVerticalRising() {
		decodeSlope();
		return verticalRising;
	}

	public int getVerticalDescent() {
		decodeSlope();
		return verticalDescent;
	}

	public int getMaxHeight() {
		decodeSlope();
		return maxHeight;
	}

	public Object getMinHeight() {
		decodeSlope();
		return minHeight;
	}

	private void decodeSlope() {
		if (heights != null)
			return;
		if (TextUtils.isEmpty(slopeString)) {
			heights = EMPTY_HEIGHTS;
			return;
		}
		String[] slopeSplit = slopeString.split(";");
		if (slopeSplit == null || slopeSplit.length == 0) {
			heights = EMPTY_HEIGHTS;
			return;
		}

		heights = new SparseIntArray();
		// -73 marks "no previous point", so the first valid pair seeds max and min instead of
		// adding to the climb totals.
		int lastValue = -73;
		for (String point : slopeSplit) {
			String[] values = point.split(",");
			if (values == null || values.length != 2) {
				// ignoring invalid values
				continue;
			}
			// A non-numeric field throws NumberFormatException out of the getter; heights is
			// already non-null by then, so later calls do not retry.
			int value = Integer.parseInt(values[1]);
			heights.put(Integer.parseInt(values[0]), value);
			// Example: "1,10;2,15;3,12" gives max 15, min 10, rising 5, descent 3; equal
			// neighbouring heights add 0 to descent.
			if (lastValue > -73) {
				maxHeight = Math.max(maxHeight, value);
				minHeight = Math.min(minHeight, value);
				if (value > lastValue) {
					verticalRising += value - lastValue;
				} else {
					verticalDescent += lastValue - value;
				}
			} else {
				maxHeight = value;
				minHeight = value;
			}
			lastValue = value;
		}

		if (heights.size() == 0)
			heights = EMPTY_HEIGHTS;

	}
}
