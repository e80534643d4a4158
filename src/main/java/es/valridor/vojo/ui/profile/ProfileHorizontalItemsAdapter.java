/*
 * Binds each ProfileHorizontalItem to a cell_horizontal_profile row, showing its regular text, its
 * count, an icon and a background drawable. Rows are recycled through a ViewHolder kept in the
 * view's tag, so the id lookups run only when a row is first inflated.
 */
package es.valridor.vojo.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.vojoapp.R;

public class ProfileHorizontalItemsAdapter extends ArrayAdapter<ProfileHorizontalItem> {

    public ProfileHorizontalItemsAdapter(Context context) {
        // The simple_list_item_1 layout given to the superclass is not what rows show, because
        // getView inflates and binds its own layout.
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ProfileHorizontalItem item = getItem(pos);

        final ProfileHorizontalItemsAdapter.ViewHolder holder;

        // A null v means there is no recycled row to reuse. Otherwise the holder saved in the tag
        // is used, which expects every recycled view to have been inflated by this method.
        if(v == null) {
            v = inflater.inflate(R.layout.cell_horizontal_profile, parent, false);

            holder = new ProfileHorizontalItemsAdapter.ViewHolder();
            holder.regularText = (TextView)v.findViewById(R.id.regularText);
            holder.boldText = (TextView)v.findViewById(R.id.boldText);
            holder.icon = (ImageView)v.findViewById(R.id.icon);
            holder.background = v.findViewById(R.id.cell_background);
            holder.row = v;
            v.setTag(holder);
        } else {
            holder = (ProfileHorizontalItemsAdapter.ViewHolder)v.getTag();
        }

        holder.regularText.setText(item.regularText);
        // The long count is shown as its decimal text, e.g. 7 becomes "7".
        holder.boldText.setText(Long.toString(item.count));
        holder.icon.setImageResource(item.icon);
        holder.background.setBackgroundResource(item.background);

        return holder.row;
    }

    private static class ViewHolder {
        public TextView regularText;
        public TextView boldText;
        public ImageView icon;
        public View background;
        public View row;
    }

}
