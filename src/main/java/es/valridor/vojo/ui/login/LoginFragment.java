/*
 * Shows the login page layout as a fragment, with a button that opens the login activity and, when
 * enabled, a cancel button. The request code comes from the hosting activity's intent and is
 * passed on to the login activity. Cancelling sets result code 1 on the host activity and finishes
 * it.
 */
package es.valridor.vojo.ui.login;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.valridor.vojo.VojoFragment;
import es.valridor.vojoapp.R;

public class LoginFragment extends VojoFragment {

    private int requestCode;
    /**
     * Read only in onCreateView, so setAllowCancel must be called before the view is created to
     * have any effect; the default false hides the cancel button.
     */
    private boolean allowCancel = false;

    public static LoginFragment instance() {
        return new LoginFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.cycle_login, container, false);

        // Defaults to 0 when the intent carries no "requestCode" extra.
        requestCode = getActivity().getIntent().getIntExtra("requestCode", 0);

        rootView.findViewById(R.id.tutorial_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VojoLoginActivity.openActivity(getActivity(), LoginFragment.this.requestCode, true);
            }
        });

        View cancelButton = rootView.findViewById(R.id.tutorial_cancel_button);
        if (allowCancel) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickOnCancel();
                }
            });
        } else {
            // GONE, unlike INVISIBLE, also removes the button's space from the layout.
            cancelButton.setVisibility(View.GONE);
        }

        TextView link = (TextView) rootView.findViewById(R.id.tutorial_login_link);
        if (link!=null) {
            link.setText(Html.fromHtml(getActivity().getString(R.string.tutorial_10_link)));
            link.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Enables onCreateOptionsMenu, which is where the screen title gets set.
        setHasOptionsMenu(true);
        return rootView;
    }


    public void setAllowCancel(boolean b) {
        this.allowCancel = b;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setTitle(R.string.title_activity_login);
    }

    private void clickOnCancel(){
        // Result code 1 goes to whichever activity started the host activity, which then closes.
        getActivity().setResult(1);
        getActivity().finish();
    }

    @Override
    protected boolean reuse() {
        return false;
    }
}
