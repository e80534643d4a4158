/*
 * Binds Way items into cell_way rows showing stage count, title, name, rating, distance in
 * kilometres and the first image or a default picture.
 */
package es.valridor.vojo.ui.way;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Media;
import es.valridor.vojo.model.Way;
import es.valridor.vojoapp.R;

public class WayListAdapter extends ArrayAdapter<Way> {
	public int rowViewId = 0;

	public WayListAdapter(Context c) {
		super(c, R.layout.cell_way);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public Way getItem(int position) {
		return super.getItem(position);
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Way w = getItem(position);
		// Runs on every bind, before the Way's fields are read.
		w.loadServerInfo();
		// Recycled rows are reused as they are; every field is rewritten below, so nothing from
		// the previous item stays visible.
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					   Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_way, parent, false);
		}
		
		TextView stages = (TextView) convertView.findViewById(R.id.way_stages);
		TextView title = (TextView) convertView.findViewById(R.id.way_title);
		TextView name = (TextView) convertView.findViewById(R.id.way_name);
		TextView likes = (TextView) convertView.findViewById(R.id.way_likes);
		TextView distance = (TextView) convertView.findViewById(R.id.way_distance);
		
		stages.setText(getContext().getString(R.string.way_stages_with_param, w.count));
		title.setText(w.title);
		name.setText(w.name);
		likes.setText(w.getRatting());
		distance.setText(getContext().getString(R.string.km_with_param, VojoUtil.toKilometers(w.distance)));

		ImageView iv = (ImageView) convertView.findViewById(R.id.cell_way_image);
		// Falls back to the default picture when the Way has no images.
		if(w.getImages().size() > 0)
		  iv.setImageDrawable(((Media) w.getImages().get(0)).getDrawable(getContext()));
		else
			iv.setImageResource(R.drawable.default_poi_image);
		
		return convertView;
	}

}
