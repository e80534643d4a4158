/*
 * Feeds an expandable settings list with two groups, built from one fixed array of four ConfigItem
 * rows. Group 0 holds only the visibility row, and group 1 holds the alerts, logout and version
 * rows. getChild finds a row by adding the group and child positions, so the array order must
 * match the child counts. Row views are recycled through a ViewHolder. Each bind resets the image,
 * background and text color, because a reused view may have shown a different kind of row.
 */
package es.valridor.vojo.ui.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.vojo.VojoPrefs;
import es.valridor.vojoapp.R;

public class ConfigItemsAdapter extends BaseExpandableListAdapter {

	private Context c;
	private LayoutInflater inflater;
	private ConfigItem[] items;

	private static class ViewHolder {
		public ImageView image;
		public ImageView action;
		public TextView label;
		public View rowBackground;
		/**
		 * Background state copied when the row is first inflated, so it can be restored after the
		 * version row has made the background transparent.
		 */
		public Drawable.ConstantState background;
		public View row;
	}

	public ConfigItemsAdapter(Activity a) {
		c = a.getApplicationContext();
		inflater = a.getLayoutInflater();

		items = new ConfigItem[4];

		items[0] = new ConfigItem(R.drawable.default_user_avatar,
				c.getString(R.string.config_menu_visibility_on), false);
		items[1] = new ConfigItem(R.drawable.icon_config_alerts,
				c.getString(R.string.config_menu_alerts), false);
		items[2] = new ConfigItem(R.drawable.icon_config_logout,
				c.getString(R.string.config_menu_logout), false);
		// Fallback shown in the version row when the package lookup fails.
		String version = "0.0";
		try {
			PackageInfo pInfo = c.getApplicationContext().getPackageManager()
					.getPackageInfo(
							c.getApplicationContext().getApplicationInfo().packageName,
							0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A drawable of 0 marks this as the version row, which getChildView draws without an icon
		// and in light gray.
		items[3] = new ConfigItem(0, "Version " + version, false);

	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Group 0 has one child and group 1 has three, matching the four entries in items.
		return groupPosition == 0? 1: 3;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Example: group 1, child 2 gives index 3, the version row; group 0, child 0 gives index
		// 0.
		return items[groupPosition+childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Example: group 1, child 2 gives id 12; ids stay distinct while a group has fewer than
		// ten children.
		return (groupPosition * 10) + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_header, parent,
					false);
		}
		int text = groupPosition == 0? R.string.config_group_visibility: R.string.config_group_general;
		 ((TextView) convertView).setText(text);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			int layout = groupPosition == 0? R.layout.cell_config_with_description: R.layout.cell_config;
			View v = inflater.inflate(layout, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) v.findViewById(R.id.image);
			holder.label = (TextView) v.findViewById(R.id.label);
			holder.action = (ImageView) v.findViewById(R.id.action);
			holder.rowBackground = v.findViewById(R.id.rowbackground);
			holder.background = holder.rowBackground.getBackground() == null ? null
					: holder.rowBackground.getBackground().getConstantState();
			holder.row = v;
			v.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ConfigItem item = (ConfigItem) getChild(groupPosition, childPosition);
		holder.label.setText(item.name);
        if (item.drawable == 0){
        	holder.image.setVisibility(View.INVISIBLE);
        	holder.rowBackground.setBackgroundColor(Color.TRANSPARENT);
        	holder.label.setTextColor(Color.LTGRAY);
        }else {
        	holder.image.setVisibility(View.VISIBLE);
        	// newDrawable gives each row its own drawable instance built from the saved state,
        	// instead of one shared drawable.
        	holder.rowBackground.setBackgroundDrawable(holder.background == null ? null
        			: holder.background.newDrawable());
        	holder.image.setBackgroundResource(item.drawable);
        	holder.label.setTextColor(c.getResources().getColor(R.color.fgcolor_cell_title));
        }
		// The check mark is hidden for the second and third child positions, which in group 1 are
		// the logout and version rows.
		holder.action.setVisibility(childPosition == 1 || childPosition == 2 ? View.INVISIBLE:
				View.VISIBLE);
		if (groupPosition==0){
			// The visibility row takes its label and mark from the stored preference, replacing
			// the name set above.
			boolean visible = VojoPrefs.isUserVisible(c);
			holder.action.setImageResource(visible?  R.drawable.checked:R.drawable.unchecked );
			holder.label.setText(visible?  R.string.config_menu_visibility_on:R.string.config_menu_visibility_off );
		}
				
		return holder.row;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
