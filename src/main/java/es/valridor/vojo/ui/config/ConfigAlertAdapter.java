/*
 * Fills a list with every category from PoiCategory.getAll. Each row shows the category's name,
 * its icon and a checked or unchecked mark. These come from the alert setting stored in VojoPrefs
 * for that category's id. The setting is read again on every getView call, so a refreshed list
 * shows changes saved elsewhere.
 */
package es.valridor.vojo.ui.config;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.PoiCategory;
import es.valridor.vojoapp.R;

public class ConfigAlertAdapter extends ArrayAdapter<PoiCategory> {

	public ConfigAlertAdapter(Context c) {
		// The built-in layout passed to super is not used for drawing, because getView inflates
		// its own cell layout.
		super(c, android.R.layout.simple_list_item_1);
		PoiCategory[] all = PoiCategory.getAll();
		for (PoiCategory p : all){
			add(p);
		}
	}
	
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PoiCategory item = getItem(position);
        
        if(convertView==null){
            convertView = inflater.inflate(R.layout.cell_config_alert, parent, false);
        }
        boolean active = VojoPrefs.isAlertActive(getContext(), item.id); 
        TextView label = (TextView) convertView.findViewById(R.id.label);
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        ImageView action = (ImageView) convertView.findViewById(R.id.action);
        label.setText(item.name);
        // Inactive rows always use the subtitle color. Only the first row takes a separate title
        // color when it is active.
        int textColorResource = active?R.color.fgcolor_cell_title: R.color.fgcolor_cell_subtitle;
        if (position==0){
        	textColorResource = active? R.color.fgcolor_cell_title_active: R.color.fgcolor_cell_subtitle;
        }
        label.setTextColor(getContext().getResources().getColor(textColorResource));
        image.setImageResource(active? item.resourceNav: item.resourceNavDes);
        action.setImageResource(active? R.drawable.checked: R.drawable.unchecked);
        return convertView;
    }
}
