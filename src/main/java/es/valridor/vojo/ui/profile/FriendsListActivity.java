/*
 * Shows a list of friends handed over by openActivity and opens the profile of the one tapped.
 * openActivity turns each Friend into a SimpleContact and packs the array into the intent as an
 * extra. setupListView, run from onCreate, reads that array back into a CellContactsAdapter and
 * wires item taps to clickOnItem.
 */
package es.valridor.vojo.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.SimpleContact;
import es.valridor.vojo.ui.messages.CellContactsAdapter;
import es.valridor.vojoapp.R;

import java.util.ArrayList;
import java.util.List;

public class FriendsListActivity extends VojoActivity {

	private static final String EXTRA_SIMPLE_CONTACTS = "extra.sc";
	private static final String EXTRA_USERID = "extra.userid";

	private CellContactsAdapter adapter;
	private ListView listItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_friends);

		// This must follow setContentView, because setupListView looks up the list view in that
		// layout.
		setupListView();
	}

	@Override
	protected void setupActionBar(ActionBar ab) {
		ab.setTitle(R.string.title_activity_friends);
	}

	private void setupListView() {
		SimpleContact[] contacts = SimpleContact
				.toMyObjects(getIntent().getParcelableArrayExtra(
						EXTRA_SIMPLE_CONTACTS));
		adapter = new CellContactsAdapter(this, false);

		// If the extra is absent or cannot be converted, the list simply stays empty.
		if (contacts != null) {
			for (SimpleContact sc : contacts) {
				adapter.add(sc);
			}
		}

		listItems = (ListView) findViewById(R.id.listview);
		listItems.setAdapter(adapter);

		listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				clickOnItem(position);
			}
		});
	}

	private void clickOnItem(int position) {
		SimpleContact sc = adapter.getItem(position);
		// Opens the tapped contact's profile by its id; ProfileActivity may open nothing if its
		// registration check fails.
		ProfileActivity.openActivity(this, sc.id);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Abre esta activity con una lista de contactos,
	 */
	public static void openActivity(Activity c, String userId,
			List<Friend> friends) {
		Intent i = new Intent(c, FriendsListActivity.class);

		// A null friends list still produces an empty array, so the activity always receives the
		// contacts extra.
		List<SimpleContact> list = new ArrayList<SimpleContact>();
		if (friends != null) {
			for (Friend f : friends) {
				// Only the id and the name are carried over, and the third argument is false for
				// every contact.
				list.add(new SimpleContact(f._id, f.name, false));
			}
		}

		i.putExtra(EXTRA_USERID, userId);
		i.putExtra(EXTRA_SIMPLE_CONTACTS,
				list.toArray(new SimpleContact[list.size()]));

		c.startActivity(i);
	}
}
