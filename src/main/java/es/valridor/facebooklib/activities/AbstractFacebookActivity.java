/*
 * Base activity that sends activity results through the active Facebook session first, and keeps
 * the request code and list type of the last friend selection in static fields.
 */
package es.valridor.facebooklib.activities;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.CustomFriendPickerFragment.ListTypes;

import java.util.List;

public abstract class AbstractFacebookActivity extends Activity{
	
	/**
	 * Static, so the last selection is shared by every activity instance; it stays -1 until
	 * startFriendSelection runs.
	 */
	private static int LAST_FRIEND_REQ_CODE = -1;
	private static ListTypes LAST_FRIEND_TYPE = ListTypes.AppUsers;
	
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result that the session consumes stops here; only other results reach the super
		// handler and then doOnActivityResult.
		if(!Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
			doOnActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void startFriendSelection(final int request, final ListTypes type){
		LAST_FRIEND_REQ_CODE = request;
		LAST_FRIEND_TYPE = type;
	}
	
	protected void onFriendsSelected(final int request, final ListTypes type, final List<GraphUser> users){
		
	}
	
	/**
	 * Subclasses override this instead of the final onActivityResult; it sees only the results
	 * that the session did not consume.
	 */
	protected void doOnActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

}
