/*
 * Binds Stamp objects to grid cells: each getView call inflates a fresh cell_stamp layout, then
 * writes the stamp's name into the title view and its drawable resource into the image view. Item
 * ids are plain positions and are declared unstable.
 */
package es.valridor.vojo.ui.stamp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.vojo.model.Stamp;
import es.valridor.vojoapp.R;

public class StampArrayAdapter extends ArrayAdapter<Stamp> {

	/**
	 * Layout inflated for every row. The constructor hands the same resource to ArrayAdapter, but
	 * getView reads this field instead.
	 */
	private int layoutId = R.layout.cell_stamp;

	public StampArrayAdapter(Context context) {
		super(context, R.layout.cell_stamp);
	}

	// ///////////////////////////////////////////////////////////////
	// Getters form ArrayAdapter<Stamp>
	// ///////////////////////////////////////////////////////////////

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so the third stamp has id 2; ids shift when items are
		// inserted or removed, which is why hasStableIds returns false.
		return position;
	}

	@Override
	public Stamp getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	// ///////////////////////////////////////////////////////////////
	// Override from ArrayAdapter<Stamp>
	// ///////////////////////////////////////////////////////////////

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Stamp w = getItem(position);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on each call and convertView is not reused; false keeps the row
		// detached, since the grid adds it to parent itself.
		View rowView = inflater.inflate(layoutId, parent, false);
		TextView title = (TextView) rowView.findViewById(R.id.cell_title);
		ImageView image = (ImageView) rowView.findViewById(R.id.cell_image);

		title.setText(w.name);
		image.setImageResource(w.resoureImage);

		return rowView;
	}
}
