/*
 * Offers each point-of-interest category except OFFER as a filter cell. Each cell is drawn as
 * selected or not from the saved filter preferences. The adapter is filled once in the constructor
 * from PoiCategory.getAll(), while getView reads VojoPrefs on every draw. After a preference
 * changes, the host therefore has to refresh the adapter to repaint the cells.
 */
package es.valridor.vojo.ui.tracker;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.PoiCategory;
import es.valridor.vojoapp.R;

public class FilterAdapter extends ArrayAdapter<PoiCategory> {

	private LayoutInflater inflater = null;

	public FilterAdapter(Context c) {
		super(c, R.layout.cell_tracker_filter);
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (PoiCategory poi : PoiCategory.getAll()) {
			// OFFER is skipped by reference comparison, so only that exact instance is left out.
			if(PoiCategory.OFFER != poi) add(poi);
		}
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		PoiCategory item = getItem(pos);

		// Recycled cells are reused, and every attribute is set again below so nothing carries
		// over from the previous category.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cell_tracker_filter, parent, false);
		}

		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		boolean selected = VojoPrefs.isFilterSelected(getContext(),item.id);

		image.setImageResource(item.resourceFilter);
		
		Resources r = getContext().getResources();
		// A selected filter gets a white tint on a color_gray_light background; an unselected one
		// gets a color_gray_selected tint on color_gray.
		image.setColorFilter(selected
				? r.getColor(R.color.white) 
				: r.getColor(R.color.color_gray_selected) );

		image.setBackgroundResource(selected 
				? R.color.color_gray_light
				: R.color.color_gray );

		return convertView;
	}
}
