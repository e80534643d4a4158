/*
 * Shows one conversation row per Message with the sender's name and avatar, the message text, a
 * readable date and a badge for unread messages. Sender names come from getFriend, which checks a
 * cache of friends fetched at runtime before the local Friend store. When neither knows the
 * sender, the row shows the unknown-user string and reloadUserInfo starts a network lookup; its
 * success fills the cache and redraws the list so the name appears on the next bind.
 */
package es.valridor.vojo.ui.messages;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.ui.RoundRemoteImageView;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.Message;
import es.valridor.vojo.requests.UserInfoRequest;
import es.valridor.vojoapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationAdapter extends ArrayAdapter<Message> {

    private LayoutInflater inflater;
    /**
     * Friends returned by UserInfoRequest, keyed by user id; consulted before Friend.getById.
     */
    private Map<String, Friend> friends = new HashMap<String, Friend>();
    /**
     * Ids with a lookup in flight, so repeated binds of the same unknown sender start only one
     * request at a time.
     */
    private List<String> friendQuery = new ArrayList<>();

    public ConversationAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        inflater = LayoutInflater.from(context);
    }

    public View getView(int position, View view, ViewGroup parent) {
        boolean empty = false;
        if (view == null) {
            view = inflater.inflate(R.layout.cell_user_message, parent, false);
        }
        if (empty) {
            // empty view
            view.findViewById(R.id.feedback_background).setBackgroundResource(R.color.bgcolor_light);
            ((ImageView) view.findViewById(R.id.feedback_icon)).setImageResource(R.drawable.feedback_no_messages);
            TextView title = (TextView) view.findViewById(R.id.feedback_title);
            title.setText(R.string.feedback_no_messages_title);
            title.setTextColor(getContext().getResources().getColor(R.color.feedback_color_disable));
            view.findViewById(R.id.feedback_background).setBackgroundResource(R.color.bgcolor_light);

            ((Button) view.findViewById(R.id.feedback_button)).setText(R.string.feedback_no_messages_btn);
            view.findViewById(R.id.feedback_button).setBackgroundResource(R.drawable.bg_button_blue);

        } else {
            Message message = getItem(position);
            RoundRemoteImageView icon = (RoundRemoteImageView) view.findViewById(R.id.cell_user_messages_icon);
            TextView userName = (TextView) view.findViewById(R.id.cell_user_messages_user);
            TextView lastMessage = (TextView) view.findViewById(R.id.cell_user_messages_lastmessage);
            TextView time = (TextView) view.findViewById(R.id.cell_user_messages_time);
            ImageView badge = (ImageView) view.findViewById(R.id.cell_user_messages_badge);

            Friend f = getFriend(message.from);
            if (f != null) {
                userName.setText(TextUtils.isEmpty(f.name)? getContext().getString(R.string.unknown): f.name);
            } else { // no friend -> reload information
                userName.setText(getContext().getString(R.string.unknown));
                // Reached on every bind of an unknown sender; reloadUserInfo skips ids already
                // being fetched.
                reloadUserInfo(message.from);
            }
            icon.setBackgroundUrl(Friend.avatar(message.from), R.drawable.default_user_avatar);

            lastMessage.setText(message.text);
            String date = "";
            if (message.date != null) {
                date = VojoUtil.humanFullDate(getContext(), message.date);
            }
            time.setText(date);

            // Only NEW messages show the badge; other statuses hide it while keeping its space,
            // since INVISIBLE still takes layout room.
            if (message.status == Message.NEW) {
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.INVISIBLE);
            }

        }
        return view;
    }

    /**
     * Package-visible so ConversationListFragment can reuse the same lookup when opening a
     * conversation; returns null if neither source knows the id.
     */
    Friend getFriend(String id) {
        Friend f = friends.get(id);
        if (f == null) {
            f = Friend.getById(id);
        }
        return f;
    }

    private void reloadUserInfo(String id) {
        if (!friendQuery.contains(id)) {
            friendQuery.add(id);
            (new UserInfoRequest(getContext(), id) {

                @Override
                protected void onSuccess(Friend f) {
                    friends.put(f._id, f);
                    // Redrawing makes getView run again, and getFriend now finds the sender in the
                    // cache.
                    notifyDataSetChanged();
                }

                @Override
                protected void onFailed(RequestResult result) {
                }

                @Override
                protected void onAfterRequest() {
                    super.onAfterRequest();
                    // Dropping the id once the request ends lets a later bind ask again, for
                    // instance after a failure that left the sender unknown.
                    friendQuery.remove(userId);
                }
            }).execute(false);
        }
    }

}
