/*
 * Renders the navigation drawer rows for Draweritem entries. Position 0 is always a header. When
 * VojoApp reports the user as registered, the header shows the username, the avatar and a tappable
 * visibility status; otherwise it is a static unregistered header. Every other position shows the
 * item's icon, label, optional badge and separator, coloured to mark the entry held in
 * Draweritem.selected, which Draweritem.execute sets. getItemViewType splits rows into three view
 * types, so the list only hands back a recycled convertView inflated from the layout being bound.
 */
package es.valridor.vojo.ui.drawer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.lib.util.ui.RemoteImageView;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.requests.GeoRequestChangeVisibility;
import es.valridor.vojo.requests.Geocallback;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

public class DrawerAdapter extends ArrayAdapter<Draweritem> {

	public DrawerAdapter(Context context) {
		// The layout passed to ArrayAdapter is not used for rows, because getView below inflates
		// its own layouts.
		super(context, android.R.layout.simple_list_item_1);
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		final LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return getNormalCellView(pos, convertView, parent, inflater);
	}

	private View getNormalCellView(int pos, View convertView, ViewGroup parent, final LayoutInflater inflater) {
		View rowView = null;

		// The header ignores getItem(0) and is built only from app state.
		if (pos == 0) {
			rowView = getHeaderView(convertView, parent, inflater);
		}
		else {
			Draweritem item = getItem(pos);

			// Reusing convertView relies on getItemViewType returning 0 for every non-header
			// position, so a recycled view here was inflated from cell_drawer.
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.cell_drawer, parent, false);
			}
			else {
				rowView = convertView;
			}

			final ImageView image = (ImageView) rowView.findViewById(R.id.drawer_image);
			final TextView label = (TextView) rowView.findViewById(R.id.drawer_label);
			final TextView badge = (TextView) rowView.findViewById(R.id.drawer_badge);

			// Each of the following views is reset on every bind, because a recycled row keeps the
			// separator, badge and colours of the item it showed before.
			final View separator = rowView.findViewById(R.id.cell_separator);
			separator.setVisibility(item.separator ? View.VISIBLE : View.GONE);

			label.setText(item.getName(getContext()));

			// Only positive counts show: a badge of 3 displays "3", while 0 or a negative value
			// hides the view.
			if (item.badge > 0) {
				badge.setText(Long.toString(item.badge));
				badge.setVisibility(View.VISIBLE);
			}
			else {
				badge.setVisibility(View.GONE);
			}

			// Compares by reference against the shared static that Draweritem.execute sets, so at
			// most one entry is highlighted.
			final boolean selected = item == Draweritem.selected;

			int bgcolor = selected ?
					R.color.bgcolor_menu_selected :
					R.color.color_bg_menu_item;

			rowView.findViewById(R.id.drawer_select).setBackgroundResource(bgcolor);

			int i = selected ?
					R.color.fgcolor_menu_active :
					R.color.fgcolor_menu;

			// An unselected PROMOS entry is tinted orange; when selected it takes the active
			// colour like any other entry.
			if (!selected && item == Draweritem.PROMOS) {
				i = R.color.orange;
			}

			label.setTextColor(getContext().getResources().getColor(i));
			image.setImageResource(item.drawable);
			// The same colour resource tints both the label and the icon.
			image.setColorFilter(getContext().getResources().getColor(i));
		}

		return rowView;
	}

	private View getHeaderView(View convertView, ViewGroup parent, final LayoutInflater inflater) {
		View v;

		// Uses the same registration check as getItemViewType, so the list recycles headers of the
		// matching layout.
		if (VojoApp.isRegistered()) {
			v = getRegisteredView(convertView, parent, inflater);
		}
		else {
			v = getUnregisteredView(convertView, parent, inflater);
		}

		return v;
	}

	private View getRegisteredView(View convertView, ViewGroup parent, final LayoutInflater inflater) {
		View rowView;

		if (convertView == null) {
			rowView = inflater.inflate(R.layout.cell_drawer_header_profile, parent, false);
		}
		else {
			rowView = convertView;
		}

		final TextView profileStatusView = (TextView) rowView.findViewById(R.id.drawer_profile_status);
		final TextView profileNameView = (TextView) rowView.findViewById(R.id.drawer_profile_name);
		final RemoteImageView profileIconView = (RemoteImageView) rowView.findViewById(R.id.drawer_profile_icon);

		profileNameView.setText(VojoApp.getUsername());

		// Status text and background both follow the visibility preference: a green background
		// when visible, the disabled one when hidden.
		final boolean visible = VojoPrefs.isUserVisible(getContext());

		profileStatusView.setText(visible ?
				R.string.drawer_user_visible_status :
				R.string.drawer_user_hidden_status
		);

		profileStatusView.setBackgroundResource(visible ?
				R.drawable.bg_button_solid_green :
				R.drawable.bg_button_solid_disabled
		);

		profileIconView.setBackgroundUrl(VojoApp.getAvatar(), R.drawable.default_user_avatar);

		// The listener is set again on every bind, replacing the one a recycled header carried;
		// each tap starts a GeoRequestChangeVisibility with the adapter's context.
		profileStatusView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final GeoRequestChangeVisibility request = new GeoRequestChangeVisibility();
				request.execute(getContext(), new Geocallback() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onError() {
					}
				});
			}
		});

		return rowView;
	}

	/**
	 * This header has no per-user content, so a recycled view is returned unchanged.
	 */
	private View getUnregisteredView(View convertView, ViewGroup parent, final LayoutInflater inflater) {
		final View rowView;

		if (convertView == null) {
			rowView = inflater.inflate(R.layout.cell_drawer_header_unregistered, parent, false);
		}
		else {
			rowView = convertView;
		}

		return rowView;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is a normal item, 1 the registered header and 2 the unregistered header.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// For example, position 0 with a registered user gives 1, position 0 otherwise gives 2,
		// and position 5 gives 0.
		return position == 0 ?
				(VojoApp.isRegistered() ? 1 : 2) : 0;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setBackgroundDrawable(View rowView, int drawerCellSelectedTile) {

		// setBackground exists from API level 16 (JELLY_BEAN); earlier versions fall back to the
		// deprecated setBackgroundDrawable, whose warnings the annotations silence.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			rowView.setBackground(getContext().getResources().getDrawable(drawerCellSelectedTile));
		}
		else {
			rowView.setBackgroundDrawable(getContext().getResources().getDrawable(drawerCellSelectedTile));
		}
	}
}
