/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview.GraphView). Not its maker's code: written from
 * the app's calls. A View that scales all its series together to the min/max of their data and
 * draws the grid, the vertical labels (and the horizontal ones when shown), then each series.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Here GraphView is a plain View that lays out and draws everything in its own onDraw, whereas in
 * the library GraphView extends LinearLayout and adds child views of its own.
 */
public abstract class GraphView extends View {

	public static class GraphViewData {
		public double valueX;
		public double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	/** Grid cells across and down. */
	private static final int CELLS = 4;

	private final String title;
	private final GraphViewStyle style = new GraphViewStyle();
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean showHorizontalLabels = true;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	public void removeAllSeries() {
		series.clear();
		invalidate();
	}

	public void setShowHorizontalLabels(boolean show) {
		showHorizontalLabels = show;
		invalidate();
	}

	public GraphViewStyle getGraphViewStyle() {
		return style;
	}

	/** Draws one series; points holds x0, y0, x1, y1... in pixels. */
	protected abstract void drawSeries(Canvas canvas, float[] points, Paint paint);

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				minX = Math.min(minX, d.valueX);
				maxX = Math.max(maxX, d.valueX);
				minY = Math.min(minY, d.valueY);
				maxY = Math.max(maxY, d.valueY);
			}
		}
		if (minX > maxX) {
			minX = minY = 0;
			maxX = maxY = 1;
		}
		if (maxX == minX) {
			maxX = minX + 1;
		}
		if (maxY == minY) {
			maxY = minY + 1;
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		paint.setTextSize(style.textSize);
		float textHeight = style.textSize;
		String[] labels = new String[CELLS + 1];
		float labelsWidth = 0;
		for (int i = 0; i <= CELLS; i++) {
			labels[i] = label(maxY - (maxY - minY) * i / CELLS, maxY - minY);
			labelsWidth = Math.max(labelsWidth, paint.measureText(labels[i]));
		}
		float left = labelsWidth + textHeight / 2;
		float right = getWidth() - textHeight / 2;
		float top = textHeight / 2;
		if (!TextUtils.isEmpty(title)) {
			paint.setColor(style.verticalLabelsColor);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(title, getWidth() / 2f, textHeight, paint);
			top += textHeight * 1.5f;
		}
		float bottom = getHeight() - (showHorizontalLabels ? textHeight * 1.5f : textHeight / 2);

		for (int i = 0; i <= CELLS; i++) {
			float y = top + (bottom - top) * i / CELLS;
			float x = left + (right - left) * i / CELLS;
			paint.setColor(style.gridColor);
			canvas.drawLine(left, y, right, y, paint);
			canvas.drawLine(x, top, x, bottom, paint);
			paint.setColor(style.verticalLabelsColor);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(labels[i], left - textHeight / 4, y + textHeight / 3, paint);
			if (showHorizontalLabels) {
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(label(minX + (maxX - minX) * i / CELLS, maxX - minX), x, getHeight() - textHeight / 4, paint);
			}
		}

		for (GraphViewSeries s : series) {
			float[] points = new float[s.values.length * 2];
			for (int i = 0; i < s.values.length; i++) {
				points[2 * i] = (float) (left + (right - left) * (s.values[i].valueX - minX) / (maxX - minX));
				points[2 * i + 1] = (float) (bottom - (bottom - top) * (s.values[i].valueY - minY) / (maxY - minY));
			}
			paint.setColor(s.style.color);
			paint.setStrokeWidth(s.style.thickness);
			drawSeries(canvas, points, paint);
		}
	}

	/** Whole numbers over a range of 10 or more, two decimals below it. */
	private static String label(double value, double range) {
		return range >= 10 ? String.valueOf(Math.round(value)) : String.valueOf(Math.round(value * 100) / 100.0);
	}
}
