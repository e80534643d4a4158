/*
 * Lists every PoiCategory returned by PoiCategory.getAll as a row showing its name and navigation
 * icon, inflating cell_explore only when the list has no recycled row to reuse.
 */
package es.valridor.vojo.ui.explore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.vojo.model.PoiCategory;
import es.valridor.vojoapp.R;

public class CategoryItemsAdapter extends ArrayAdapter<PoiCategory> {

	public CategoryItemsAdapter(Context c) {
		super(c, android.R.layout.simple_list_item_1);

		// The rows are the categories present when the adapter is built.
		for (PoiCategory p : PoiCategory.getAll()) {
			add(p);
		}
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		final LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final PoiCategory item = getItem(pos);
		View rowView = null;

		if (convertView == null) {
			rowView = inflater.inflate(R.layout.cell_explore, parent, false);
		}
		else {
			rowView = convertView;
		}

		final TextView label = (TextView) rowView.findViewById(R.id.label);
		final ImageView image = (ImageView) rowView.findViewById(R.id.image);

		label.setText(item.name);

		// The title colour is set on every bind from a fixed resource.
		label.setTextColor(getContext()
				.getResources()
				.getColor(R.color.fgcolor_cell_title));

		image.setImageResource(item.resourceNav);

		return rowView;
	}
}
