package es.valridor.vojo;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base fragment class. Common behavior for the fragments that VojoActivity manages.
 */
public abstract class VojoFragment extends Fragment {

	protected String TAG = this.getClass().getSimpleName();

	/**
	 * True keeps the fragment hidden when another one is shown over it, so VojoActivity can show
	 * it again; false removes it.
	 */
	protected boolean reuse() {
		return false;
	}

	/**
	 * True when the fragment has handled the back key itself.
	 */
	protected boolean onBackPressed() {
		return false;
	}

	/**
	 * The title goes through the host activity, so VojoActivity keeps it for its onResume.
	 */
	protected void setTitle(int resId) {
		getActivity().setTitle(resId);
	}

	protected void setTitle(String title) {
		getActivity().setTitle(title);
	}

	protected View newHeaderLigth() {
		return ((VojoActivity) getActivity()).newHeaderLigth();
	}
}
