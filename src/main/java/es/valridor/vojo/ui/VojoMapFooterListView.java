/*
 * Supplies a ClickableHeaderListView with a header holding a VojoMapView and gives no footer,
 * since inflateFooter returns null. The map starts disabled and resumed. getMapView returns null
 * until the header is inflated.
 */
package es.valridor.vojo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import es.valridor.lib.util.ui.ClickableHeaderListView;
import es.valridor.vojo.mapsforge.VojoMapView;
import es.valridor.vojoapp.R;

public class VojoMapFooterListView extends ClickableHeaderListView {

	private VojoMapView vmap;

	public VojoMapFooterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VojoMapFooterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VojoMapFooterListView(Context context) {
		super(context);
	}
	
	public VojoMapView getMapView() {
		return vmap;
	}

	@Override
	protected ViewGroup inflateHeader(Context c) {
		ViewGroup header = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.include_map_cell, null);
		vmap = (VojoMapView) header.findViewById(R.id.map);
		vmap.setEnabled(false);
		vmap.onResume();
		return header;
	}

	@Override
	protected ViewGroup inflateFooter(Context c) {
		return null;
	}


	@Override
	protected void onStartAnimation(boolean opening) {
		vmap.setEnabled(false);
	}

	@Override
	protected void onStopAnimation(boolean opening) {
		// After an animation the map is enabled only if it opened, so a closed header never takes
		// touches.
		vmap.setEnabled(opening);
	}


}
