/*
 * Lets the user pick message recipients from all stored friends, starting from any contacts passed
 * in the launching intent, and hands the chosen set back to the caller. setupListView seeds
 * selectedContacts from the intent, builds one row per friend with its checked flag matched
 * against that set, and wires row clicks to clickOnItem. Each toggle flips the row's flag, adds
 * the contact to or removes it from selectedContacts, rewrites the header text and re-runs
 * validateForm, which keeps the done button enabled only while the set is non-empty. clickOnDone
 * returns the set as an array under the same extra key.
 */
package es.valridor.vojo.ui.messages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoConfig;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.SimpleContact;
import es.valridor.vojoapp.R;

import java.util.HashSet;
import java.util.Set;

public class ContactsListActivity extends VojoActivity {
    public static final String EXTRA_RECIPIENTS_LIST = "recipients_list";

    private CellContactsAdapter adapter;
    private TextView recipientsView;
    /**
     * Recipients chosen so far; membership and removal rely on SimpleContact's equals and
     * hashCode, since rows and intent entries are separate objects.
     */
    private Set<SimpleContact> selectedContacts = new HashSet<>();
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_contacts);

        recipientsView = (TextView) findViewById(R.id.contacts_to_header_identifiers_text);

        setupListView();
    }

    @Override
    protected void setupActionBar(ActionBar ab) {
        ab.setTitle(R.string.title_activity_contacts);
    }

    private void setupListView() {
        this.selectedContacts.clear();
        // get selected contacts
        if (getIntent() != null) {
            SimpleContact[] selected = SimpleContact.toMyObjects(getIntent().getParcelableArrayExtra(EXTRA_RECIPIENTS_LIST));
            for (SimpleContact sc : selected) {
                selectedContacts.add(sc);
            }
        }

        doneButton = ((Button) this.findViewById(R.id.done_button));
        doneButton.setEnabled(false);

        adapter = new CellContactsAdapter(this, true);

        for (Friend f : Friend.getAll()) {
            SimpleContact sc = new SimpleContact(f._id, f.name, false);
            // Matching by equality, not identity, is what carries a preselection from the intent
            // onto the freshly built row.
            if (selectedContacts.contains(sc)) {
                sc.checked = true;
            }
            adapter.add(sc);
        }
        // Passing null changes no membership and only rebuilds the header from the preselected
        // contacts.
        updateSelectedRecipients(null);
        ListView listItems = (ListView) findViewById(R.id.contacts_list);
        listItems.setAdapter(adapter);
        listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> poi, View v, int position, long rowId) {
                clickOnItem(position);
            }
        });
        validateForm();
    }

    private void clickOnItem(int position) {
        SimpleContact sc = adapter.getItem(position);
        // the recipient limit only blocks adding, never removing
        if (!sc.checked && selectedContacts.size() >= VojoConfig.MAX_USERS_PER_MESSAGE) {
            // With the limit at N and N contacts already chosen, tapping an unchecked row only
            // shows this toast; tapping a checked one still unchecks it.
            VojoUIUtils.toast(getContext(), getString(R.string.alert_error_max_users_per_message, VojoConfig.MAX_USERS_PER_MESSAGE));
        } else {
            sc.checked = !sc.checked;
            updateSelectedRecipients(sc);
            // Redraws the rows so the tapped row's mark follows its flipped flag.
            adapter.notifyDataSetChanged();
            validateForm();
        }
    }

    private void validateForm() {
        boolean valid = this.selectedContacts != null && this.selectedContacts.size() > 0;
        this.doneButton.setEnabled(valid);

        this.doneButton.setBackgroundResource
                (valid ? R.drawable.bg_button_item_enable_click :
                        R.drawable.bg_button_item_disable_light);

        int color = getResources().getColor
                (valid ? R.color.fgcolor_button_selected :
                        R.color.fgcolor_button_disabled);
        this.doneButton.setTextColor(color);
    }

    public void clickOnDone(View v) {
        Intent returnIntent = getIntent();
        // The launching intent is reused as the result, so the caller gets its own extras back
        // with the recipients list replaced.
        returnIntent.putExtra("result", 0);
        returnIntent.putExtra(EXTRA_RECIPIENTS_LIST, selectedContacts.toArray(new SimpleContact[selectedContacts.size()]));
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Private method to update the list of selected users in the subheader
     *
     * @param poi The selected/unselected user.
     */
    private void updateSelectedRecipients(SimpleContact poi) {
        recipientsView.setText("");

        if (poi != null) {
            if (poi.checked) {
                this.selectedContacts.add(poi);
            } else {
                this.selectedContacts.remove(poi);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (SimpleContact c : this.selectedContacts) {
            // Only members whose checked flag is set are named, joined with commas in HashSet
            // iteration order, which is unspecified.
            if (c.checked) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(c.name);
            }
        }
        recipientsView.setText(sb.toString());
    }

}
