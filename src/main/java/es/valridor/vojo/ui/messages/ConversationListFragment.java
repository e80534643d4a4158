/*
 * Lists conversations, one row per other user, fed by locally stored messages at view creation, a
 * server fetch started there too, and message broadcasts arriving after the first resume. Every
 * incoming message passes through reloadAdapter, which rewrites it so from names the other party
 * and merges it into that user's row or appends a new row; updateList then re-sorts and switches
 * from the empty-state feedback view to the list. The friend list is requested at creation and
 * again on each resume until one request succeeds. Tapping a row marks that user's messages read
 * and opens their thread.
 */
package es.valridor.vojo.ui.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoFragment;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.Message;
import es.valridor.vojo.requests.MessagesListRequest;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.requests.UserFriendList;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.List;

public class ConversationListFragment extends VojoFragment {

    private static final String TAG = ConversationListFragment.class.getSimpleName();
    private MessageBroadcastReceiver broadcastReceiver;
    private ConversationAdapter adapter;
    private ListView listView;
    /**
     * Guards against registering the receiver twice across resumes; reset in onDestroy together
     * with the receiver.
     */
    private boolean broadcastRegistered = false;
    private View feedbackView;
    private View contentView;
    /**
     * Set only by a successful friend-list request; while false, onResume asks again.
     */
    private boolean hasFriends = false;

    public static Fragment instance() {
        return new ConversationListFragment();
    }

    @Override
    protected boolean reuse() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept across repeated onCreateView calls; a new one is made only after onDestroy has set
        // the field to null.
        if (broadcastReceiver == null) broadcastReceiver = new MessageBroadcastReceiver();

        View rootView = inflater.inflate(R.layout.list_messages_overview, container, false);
        feedbackView = rootView.findViewById(R.id.feedback_background);
        contentView = rootView.findViewById(R.id.fragment_content);
        setupListView(contentView);
        // The feedback view appears only when local storage has nothing. updateList switches
        // back to the list once messages arrive.
        if (adapter.getCount() == 0) {
            createWarningView(feedbackView);
            feedbackView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }

        // need to add this to show the menu items
        setHasOptionsMenu(true);
        // Both requests run on every view creation, so the list shown from storage is refreshed
        // with the server's latest messages.
        requestUserFriends();

        reloadUserMessages();

        return rootView;
    }

    private void createWarningView(View parent) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.activity_margin);
        parent.setPadding(padding, padding, padding, padding);
        parent.findViewById(R.id.feedback_background).setBackgroundResource(R.color.bgcolor_light);
        ((ImageView) parent.findViewById(R.id.feedback_icon)).setImageResource(R.drawable.feedback_no_messages);
        TextView title = (TextView) parent.findViewById(R.id.feedback_title);
        title.setText(R.string.feedback_no_messages_title);
        title.setTextColor(getResources().getColor(R.color.feedback_color_disable));

        Button button = (Button) parent.findViewById(R.id.feedback_button);
        button.setText(R.string.feedback_no_messages_btn);
        button.setBackgroundResource(R.drawable.bg_button_blue);
        // The button retries the server fetch; onResume shows it only when the app reports a
        // registered user.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadUserMessages();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!broadcastRegistered) {
            // Registration happens on resume but unregistration only in onDestroy, so broadcasts
            // keep updating the list while the fragment is paused.
            getActivity().registerReceiver(broadcastReceiver, Message.getBroadcastFilter());
            broadcastRegistered = true;
        }

        if (feedbackView != null) {
            Button button = (Button) feedbackView.findViewById(R.id.feedback_button);
            button.setVisibility(VojoApp.isRegistered() ? View.VISIBLE: View.INVISIBLE);
        }

        if (!hasFriends) {
            requestUserFriends(); // api Error? retry
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (broadcastRegistered)
            getActivity().unregisterReceiver(broadcastReceiver);
        broadcastRegistered = false;
        // Clearing the field lets a later onCreateView build a fresh receiver.
        broadcastReceiver = null;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        super.setTitle(R.string.menu_conversations);

        // reset badge, now the user see all messages -> not new messages
        VojoPrefs.clearUnreadMessages(getActivity());
        Draweritem.CONVERSATION.badge = 0;
        VojoApp.broadcastMenuChange(getActivity());
        // and clear notifications!
        VojoUIUtils.cancelNotification(getActivity(), VojoUIUtils.NOTIFICATION_SYNC_MESSAGES);

        inflater.inflate(R.menu.user_conversation, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_write_message), MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_write_message:
                clickOnSendMessage();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void setupListView(View parent) {
        adapter = new ConversationAdapter(parent.getContext());
        listView = (ListView) parent.findViewById(R.id.messages_list);
        listView.setAdapter(adapter);
        // Stored messages go through reloadAdapter as well, so they get the same direction swap
        // and per-user merging as fetched ones.
        for (Message m : Message.listAllByUniqueUser()) {
            reloadAdapter(m);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                clickOnItem(v, position);
            }
        });
    }

    private void reloadUserMessages() {
        try {
            MessagesListRequest request = new MessagesListRequest(getActivity()) {
                @Override
                public void onFailedGetMessagesRequest(RequestResult result) {
                }

                @Override
                public void onSuccessfulGetMessagesRequest(List<Message> comments) {
                    for (Message m : comments) {
                        // Saved before reloadAdapter, which swaps from and to in place for the
                        // user's own messages; reversing the order would store the swapped
                        // direction.
                        m.save(getActivity());
                        reloadAdapter(m);
                    }
                }
            };
            request.execute();
        } catch (NoUserIdException e) {
        }
    }

    private void requestUserFriends() {
        try {
            new UserFriendList(getActivity()) {
                @Override
                protected void onFailed(RequestResult result) {
                    // a retry will be made in onResume
                }

                @Override
                protected void onSuccess(List<Friend> friends) {
                    hasFriends = true;
                }
            }.execute(false);
        } catch (NoUserIdException e) {
            // Unlike reloadUserMessages, a missing user id here is reported to the user and
            // logged.
            VojoUIUtils.userNotFound(getActivity());
            Log.e(TAG, "No user register while getting messages", e);
        }
    }

    private void clickOnItem(View v, int position) {
        Message m = adapter.getItem(position);
        // The stored messages and the in-memory row are both marked read, so the badge clears at
        // once without reloading.
        Message.markUserMessagesAsRead(getActivity(), m.from);
        m.status = Message.READ;
        adapter.notifyDataSetChanged();

        Friend f = adapter.getFriend(m.from);
        if (f == null) {
            // A sender unknown to the adapter still opens a thread, using a Friend built from the
            // id alone.
            f = new Friend(m.from);
        }
        MessagesListFragment fragment = new MessagesListFragment();
        fragment.setUser(f);
        VojoActivity.replaceCurrentFragment(getFragmentManager(), fragment);
    }

    private void clickOnSendMessage() {
        SendMessageActivity.openActivity(getActivity());
    }

    private class MessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the app reports no registered user.
            if (VojoApp.isRegistered()) {
                Message[] messages = Message.toMyObjects
                        (intent.getParcelableArrayExtra("Message.bc.ex.msg"));
                if (messages != null) {
                    for (Message m : messages) {
                        reloadAdapter(m);
                    }
                }

                // The list is only ever shown, never hidden, so the list stays visible even if the
                // adapter later empties.
                if (adapter.getCount() > 0) {
                    feedbackView.setVisibility(View.GONE);
                    contentView.setVisibility(View.VISIBLE);
                }
            }
        }

    }


    /**
     * Worked case: the user sends to B, so from is the user and to is B; after the swap from is B,
     * and the row for B is updated from m and marked READ. A message from B leaves from as B and
     * marks the row NEW. The swap changes m itself, not a copy.
     */
    private void reloadAdapter(Message m) {
        boolean found = false;
        if (m != null && m.from != null) {
            // check if message have been sent or recieved
            boolean ownMessage = VojoApp.isOwner(m.from);
            if (ownMessage) {// interchange values
                String fromUserId = m.to;
                m.to = m.from;
                m.from = fromUserId;
            }

            // After a swap, from holds the old to, which may be empty; such a message is dropped
            // without touching the list.
            if (TextUtils.isEmpty(m.from)) {
                return; // nothing to update!
            }
            // proceed to replace
            for (int i = 0; i < adapter.getCount(); i++) {
                Message saved = adapter.getItem(i);
                // Rows are keyed by from alone, so the list holds at most one row per other user
                // as long as every row comes through this method.
                if (saved != null && saved.from.equals(m.from)) {
                    found = true;
                    saved.update(m);
                    saved.status = ownMessage ? Message.READ : Message.NEW;
                    break;
                }
            }
            if (!found) {
                adapter.add(m);
            }

            updateList();
        }
    }

    private void updateList() {
        if (adapter.getCount() > 0) {
            // Any item could serve as the comparator; item 0 is used because it exists whenever
            // the count is positive.
            adapter.sort(adapter.getItem(0)); // the message itself acts as comparator
            feedbackView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }

        // Runs even with an empty adapter, redrawing without changing which view is visible.
        adapter.notifyDataSetChanged();
    }

}
