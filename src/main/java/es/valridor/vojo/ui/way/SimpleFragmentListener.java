/*
 * Declares a single callback that receives the View passed to onCreateView.
 */
package es.valridor.vojo.ui.way;

import android.view.View;

public interface SimpleFragmentListener {
	void onCreateView(View v);
}
