/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview.LineGraphView). Not its maker's code: written
 * from the app's calls. Draws each series as a polyline with round ends, so even a very short
 * series shows as a spot of its thickness.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class LineGraphView extends GraphView {

	private final Path path = new Path();

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	@Override
	protected void drawSeries(Canvas canvas, float[] points, Paint paint) {
		if (points.length == 0) {
			return;
		}
		path.reset();
		path.moveTo(points[0], points[1]);
		// from the first point again, so that a single point still draws as a spot
		for (int i = 0; i < points.length; i += 2) {
			path.lineTo(points[i], points[i + 1]);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		canvas.drawPath(path, paint);
	}
}
