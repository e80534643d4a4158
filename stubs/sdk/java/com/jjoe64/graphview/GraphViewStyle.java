/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview.GraphViewStyle). Not its maker's code: written
 * from the app's calls. Grid colour, label text size and label colour of a GraphView.
 */
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {

	int gridColor = Color.DKGRAY;
	float textSize = 20f;
	int verticalLabelsColor = Color.GRAY;

	GraphViewStyle() {
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public void setTextSize(float size) {
		textSize = size;
	}

	public void setVerticalLabelsColor(int color) {
		verticalLabelsColor = color;
	}
}
