/*
 * Renders SimpleContact items as list rows showing avatar and name and, when the adapter is built
 * as selectable, a checked or unchecked mark that follows each contact's checked flag.
 */
package es.valridor.vojo.ui.messages;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.lib.util.ui.RoundRemoteImageView;
import es.valridor.vojo.model.SimpleContact;
import es.valridor.vojoapp.R;

public class CellContactsAdapter extends ArrayAdapter<SimpleContact> {

    private Activity context;
    private boolean selectable;

    public CellContactsAdapter(Activity context, boolean selectable) {
        super(context, android.R.layout.simple_list_item_1);
        this.context = context;
        this.selectable = selectable;
    }

    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.cell_contacts, parent, false);
            // The mark is hidden only when a row is first inflated; since selectable is fixed per
            // adapter, recycled rows keep that state.
            if (!selectable) {
                view.findViewById(R.id.cell_contacts_checked).setVisibility(View.INVISIBLE);
            }
        }
        SimpleContact cellInfo = getItem(position);

        TextView userName = (TextView) view.findViewById(R.id.cell_contacts_name);
        RoundRemoteImageView contactImage = (RoundRemoteImageView) view.findViewById(R.id.cell_contacts_image);
        contactImage.setBackgroundUrl(cellInfo.getPictureURL(), R.drawable.default_user_avatar_sqr);
        userName.setText(cellInfo.name);
        if (selectable) {
            ImageView checked = (ImageView) view.findViewById(R.id.cell_contacts_checked);
            // Set on every bind, not just at inflation, because a recycled row still shows the
            // mark of the contact it last displayed.
            checked.setBackgroundResource(cellInfo.checked ? R.drawable.checked : R.drawable.unchecked);
        }
        return view;
    }

}
