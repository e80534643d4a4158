/*
 * Shows the conversation with one Friend. onCreateView restores the friend from saved state if
 * needed, builds the list with its adapter, loads up to 25 stored messages and creates a receiver
 * that appends newly broadcast messages for this friend. The receiver is registered on the first
 * onResume after the view is built and unregistered in onDestroyView, so it keeps receiving while
 * the fragment is paused. The options menu shows the friend's avatar, which opens the profile, and
 * a compose action that opens SendMessageActivity. The friend must be set through setUser before
 * the view is created, unless saved state provides it.
 */
package es.valridor.vojo.ui.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import es.valridor.lib.util.ui.RemoteImageView;
import es.valridor.vojo.VojoFragment;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.Message;
import es.valridor.vojo.ui.profile.ProfileActivity;
import es.valridor.vojoapp.R;

public class MessagesListFragment extends VojoFragment {
    private static final String TAG = MessagesListFragment.class.getName();

    private MessageListAdapter adapter;
    private Friend friend;
    private MessageBroadcastReceiver broadcastReceiver;
    private boolean broadcastRegistered = false;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_user_messages, container, false);
        // A restored fragment looks up the friend by the saved id. If the local lookup fails, a
        // bare Friend is built from the saved id and name so the title and profile actions still
        // have values.
        if (savedInstanceState != null) {
            String id = savedInstanceState.getString("friend._id");
            if (id != null) {
                friend = Friend.getById(id);
                // we may not have the user on our local database so lets load something...
                if (friend == null) {
                    friend = new Friend(id);
                    friend.name = savedInstanceState.getString("friend.name");
                }
            }
        }
        setupListView(rootView);
        loadMessages();
        setHasOptionsMenu(true);

        this.broadcastReceiver = new MessageBroadcastReceiver();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the id and name lets onCreateView rebuild the friend after recreation; friend
        // must be non-null here.
        outState.putString("friend._id", this.friend._id);
        outState.putString("friend.name", this.friend.name);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag prevents a second registration when onResume runs again without an
        // onDestroyView in between.
        if (!this.broadcastRegistered) {
            getActivity().registerReceiver(this.broadcastReceiver, Message.getBroadcastFilter());
            this.broadcastRegistered = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.broadcastRegistered) {
            getActivity().unregisterReceiver(this.broadcastReceiver);
            this.broadcastRegistered = false;
        }
        // Dropped here and recreated by the next onCreateView, which runs before the next onResume
        // registers it.
        this.broadcastReceiver = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setTitle(this.friend.name == null ? getString(R.string.unknown) : this.friend.name);
        // Clearing first keeps items from being duplicated when the menu is rebuilt.
        menu.clear();

        inflater.inflate(R.menu.user_messages, menu);
        MenuItem item = menu.findItem(R.id.menu_user_image);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setActionView(item, R.layout.action_bar_photo_action_view);

        View actionView = MenuItemCompat.getActionView(item);
        if (actionView != null) {
            RemoteImageView riv = (RemoteImageView) actionView.findViewById(R.id.user_image);
            if (riv != null) {
                riv.setForegroundUrl(this.friend.avatarURL(), R.drawable.default_user_avatar, ImageView.ScaleType.CENTER_INSIDE);
            }
        }
        // A custom action view does not route its clicks to onOptionsItemSelected, so it gets its
        // own listener that opens the same profile screen.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnUser(v);
            }
        });

        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_write_message), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_write_message:
                clickOnSendMessage();
                break;
            case R.id.menu_user_image:
                ProfileActivity.openActivity(getActivity(), this.friend._id);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void clickOnUser(View v) {
        ProfileActivity.openActivity(v.getContext(), this.friend._id);
    }

    private void clickOnSendMessage() {
        SendMessageActivity.openActivity(getActivity(), this.friend._id, this.friend.name, false);
    }

    private void setupListView(View parent) {
        this.listView = (ListView) parent.findViewById(R.id.messages_list);
        this.adapter = new MessageListAdapter(getActivity(), this.listView);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the header view, so the header count is subtracted. Clicks
                // on the header or footer give an index outside the adapter, and the catch only
                // logs them.
                int pos = position - listView.getHeaderViewsCount();
                try {
                    Message item = adapter.getItem(pos);
                    if (!TextUtils.isEmpty(item.image)) {
                        ImageDialog dialog = new ImageDialog(getContext());
                        dialog.setImage(item.getImageURL());
                        dialog.show();
                    }
                }
                catch (Throwable e) {
                    Log.e(TAG, "Error while showing Message Image dialog", e);
                }
            }
        });

        // Empty header and footer rows in the light background colour frame the messages at the
        // top and bottom of the list.
        final RelativeLayout header = new RelativeLayout(parent.getContext());
        header.setBackgroundResource(R.color.bgcolor_light);
        header.setPadding(0, 0, 0, 0);
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.listView.addHeaderView(header);

        final RelativeLayout footer = new RelativeLayout(parent.getContext());
        footer.setBackgroundResource(R.color.bgcolor_light);
        footer.setPadding(0, 0, 0, 0);
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.listView.addFooterView(footer);

        this.listView.setAdapter(this.adapter);
    }

    public void setUser(Friend friend) {
        this.friend = friend;
    }

    private void loadMessages() {
        if (this.friend != null) {
            // Each message is inserted at index 0, which reverses the returned order: a result of
            // C, B, A ends up as A, B, C. update then scrolls to the end.
            for (Message m : Message.listAllByUser(this.friend._id, 25)) {
                this.adapter.insert(m, 0);
            }
            this.adapter.update();
        }
    }

    @Override
    protected boolean onBackPressed() {
        return true;
    }

    @Override
    protected boolean reuse() {
        return true;
    }

    private class MessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Messages arrive as a Parcelable array under the Message.bc.ex.msg extra; if the
            // conversion returns null, the broadcast is ignored.
            Parcelable[] msgs = intent.getParcelableArrayExtra("Message.bc.ex.msg");
            Message[] messages = Message.toMyObjects(msgs);
            int added = 0;
            if (messages != null) {
                for (Message m : messages) {
                    // Only messages sent by or to this friend, and not already listed by
                    // messageId, are appended. The list is refreshed and scrolled only when at
                    // least one was added.
                    if ((m.from.equals(friend._id) || m.to.equals(friend._id)) && !adapter.exists(m)) {
                        added++;
                        adapter.add(m);
                    }
                }
                if (added > 0) {
                    adapter.update();
                }
            }
        }
    }
}
