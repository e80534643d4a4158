/*
 * Turns a list of Message objects into chat rows and picks an outgoing or incoming layout by
 * whether the current user owns the message. A day header appears only when a message falls on a
 * different day from the one before it. Each row's location control carries a reusable click
 * listener that opens a DialogMap at the message's coordinates. The ListView is kept so update can
 * refresh the data and then scroll to the last row.
 */
package es.valridor.vojo.ui.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Message;
import es.valridor.vojoapp.R;

public class MessageListAdapter extends ArrayAdapter<Message> {

    private LayoutInflater inflater;
    private ListView listView;

    public MessageListAdapter(Context context, ListView listView) {
        super(context, R.layout.cell_message_outgoing);
        this.inflater = LayoutInflater.from(context);
        this.listView = listView;
    }

    /**
     * Linear scan that compares messageId with equals, used to skip duplicates before adding; its
     * cost grows with the item count.
     */
    public boolean exists(Message m) {
        boolean exists = false;
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).messageId.equals(m.messageId)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message message = getItem(position);
        boolean showDateHeader = true;

        // The layout is chosen only on first inflation. Recycled views still match because
        // getItemViewType returns 0 for owned messages and 1 for others, so the list only hands
        // back a view of the same type.
        if (convertView == null) {
            int layoutRes = Message.isOwner(getContext(), message) ? R.layout.cell_message_outgoing : R.layout.cell_message_incomming;
            convertView = inflater.inflate(layoutRes, parent, false);
        }

        // Row 0 always gets a header. For example, messages at 09:00 and 18:00 on the same day
        // give the second row no header, while a message on the next day shows it again.
        if (position > 0) {
            Message mFirst = getItem(position - 1);
            showDateHeader = VojoUtil.isSameDay(mFirst.date, message.date) ? false : true;
        }

        final ImageView image = (ImageView) convertView.findViewById(R.id.cell_user_messages_image);
        final TextView text = (TextView) convertView.findViewById(R.id.cell_user_messages_text);
        final TextView date = (TextView) convertView.findViewById(R.id.cell_user_messages_date);
        final TextView time = (TextView) convertView.findViewById(R.id.cell_user_messages_time);
        final View location = convertView.findViewById(R.id.cell_user_messages_location);

        // The listener is stored in the view's tag, so a recycled row updates the coordinates and
        // sender in place instead of getting a new listener.
        if (location.getTag() == null) {
            OnPositionClickListener onClickLocation = new OnPositionClickListener();
            onClickLocation.lat = message.lat;
            onClickLocation.lng = message.lng;
            onClickLocation.user = message.from;
            location.setTag(onClickLocation);
            location.setOnClickListener(onClickLocation);
        }
        else {
            ((OnPositionClickListener) location.getTag()).lat = message.lat;
            ((OnPositionClickListener) location.getTag()).lng = message.lng;
            ((OnPositionClickListener) location.getTag()).user = message.from;
        }

        if (message.image != null && !message.image.isEmpty()) {
            image.setVisibility(View.VISIBLE);
            // Before layout the parent reports a size of 0, so 400 is used as the resize fallback
            // for each side.
            int w = parent.getWidth() > 0 ? parent.getWidth() : 400;
            int h = parent.getHeight() > 0 ? parent.getHeight() : 400;
            Picasso.with(image.getContext())
                   .load(message.getImageURL())
                   .resize(w, h)
                   .centerCrop()
                   .placeholder(R.drawable.message_profile_pic)
                   .into(image);
        }
        else {
            image.setVisibility(View.GONE);
        }

        text.setText(message.text == null ? "" : message.text);
        time.setText(VojoUtil.simpleHour(message.date));
        if (showDateHeader) {
            date.setVisibility(View.VISIBLE);
            date.setText(VojoUtil.humanDay(getContext(), message.date));
        }
        else {
            date.setVisibility(View.GONE);
        }
        // Coordinates of exactly 0,0 mean no location. INVISIBLE rather than GONE keeps the
        // control's space reserved in the row.
        boolean visibleLocation = (message.lat == 0.0 && message.lng == 0.0) ? false : true;
        location.setVisibility(visibleLocation ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    public void update() {
        notifyDataSetChanged();
        // Posted so the selection runs after the list has processed the data change. Selecting
        // getCount() - 1 scrolls to the final row, and that count includes any header or footer
        // views.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (listView.getCount() > 0) {
                    listView.setSelection(listView.getCount() - 1);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        Message m = this.getItem(position);
        return (Message.isOwner(getContext(), m) ? 0 : 1);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public class OnPositionClickListener implements View.OnClickListener {

        double lat;
        double lng;
        String user;

        @Override
        public void onClick(View v) {
            DialogMap dialogMap = new DialogMap(getContext());
            dialogMap.setLocation(lat, lng, user);
            dialogMap.show();
        }
    }
}
