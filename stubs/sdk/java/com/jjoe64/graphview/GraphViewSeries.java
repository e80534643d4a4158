/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview.GraphViewSeries). Not its maker's code: written
 * from the app's calls. One line of data, with its colour and thickness.
 */
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

public class GraphViewSeries {

	public static class GraphViewSeriesStyle {
		final int color;
		final int thickness;

		public GraphViewSeriesStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}
	}

	final String description;
	final GraphViewSeriesStyle style;
	final GraphViewData[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewData[] values) {
		this.description = description;
		this.style = style;
		this.values = values;
	}
}
