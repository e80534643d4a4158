/*
 * Fragment that inflates the first tracking summary layout and passes its pause, resume and
 * destroy events on to a map view whenever one is set. instance() hands out a single shared object
 * that is created lazily.
 */
package es.valridor.vojo.ui.tracker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.valridor.vojo.mapsforge.VojoMapView;
import es.valridor.vojoapp.R;

public class TrackerSummaryFragment extends Fragment{
	
	private VojoMapView vmap;

	private static TrackerSummaryFragment me;
	
	public static Fragment instance() {
		// The instance is created on first use and the same object is returned on every later
		// call.
		if (me == null) {
			me = new TrackerSummaryFragment();
		}
		return me;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.include_tracker_summary_1, container, false);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    if (vmap != null) {
	        vmap.onPause();
	    }
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    if (vmap != null) {
	        vmap.onResume();
	    }
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if (vmap != null) {
	        vmap.onDestroy();
	    }
	}
}
