/*
 * Shows the list layout with its ready button and passes its inflated root view to the listener,
 * which binds the list itself. The listener must be set before the view is created, as
 * StageListActivity does before adding the fragment. The activity later enables or disables the
 * ready button through updateReadyButtonStatus.
 */
package es.valridor.vojo.ui.way.stage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import es.valridor.vojo.VojoFragment;
import es.valridor.vojo.ui.way.SimpleFragmentListener;
import es.valridor.vojoapp.R;

public class StageListFragment extends VojoFragment {
    private SimpleFragmentListener listener;
    private Button readyButton;

    public static StageListFragment instance() {
        return new StageListFragment();
    }

    @Override
    protected boolean reuse() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stage_list, container, false);
        readyButton = (Button)rootView.findViewById(R.id.button_ready);
        // Without a listener the view is returned with its list unbound.
        if (listener != null)
            listener.onCreateView(rootView);
        return rootView;
    }

    public void updateReadyButtonStatus(boolean enabled) {
        // Before onCreateView the button is null and the call is ignored; the activity repeats the
        // update from its onCreateView callback.
        if (readyButton != null) {
            readyButton.setEnabled(enabled);
            readyButton.setBackgroundResource(enabled ? R.drawable.bg_button_item_enable : R.drawable.bg_button_item_empty);
            readyButton.setText(enabled ? R.string.action_stages_ready: R.string.action_stages_not_ready);
        }
    }

    //Listener

    public void setFragmentListener(SimpleFragmentListener listener) {
        this.listener = listener;
    }
}
