/*
 * Pop-up card for a friend on the map, showing the avatar, name and distance in kilometres. From
 * it the user can send the friend a message or open their profile, and the dialog cancels itself
 * after either action. setFriendLocation has to be called before the dialog is first shown,
 * because onCreate reads the location. Any exception during setup is caught and logged, which
 * leaves the dialog only partly filled.
 */
package es.valridor.vojo.ui.tracker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import es.valridor.lib.util.ui.RemoteImageView;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.FriendLocation;
import es.valridor.vojo.ui.messages.SendMessageActivity;
import es.valridor.vojo.ui.profile.ProfileActivity;
import es.valridor.vojoapp.R;

public class FriendMapDialog extends Dialog {

	private static final String TAG = FriendMapDialog.class.getName();

	private FriendLocation friendLocation;
	private RemoteImageView image;
	private TextView title;

	public FriendMapDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// requestWindowFeature must come before setContentView; Android throws if the content
			// is already set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	
			setContentView(R.layout.dialog_map_user);
			// Applied after setContentView so the dialog spans the full width and wraps its
			// content height.
			getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			setTitle("");
	
			// The title is cleared first and only gets the friend's name further down, after the
			// distance, avatar and button are set up.
			title = (TextView) findViewById(R.id.cell_title);
			title.setText("");
	
			((TextView) findViewById(R.id.cell_km)).setText(getContext().getString(R.string.km_with_param, VojoUtil.toKilometers(friendLocation.distance)));
	
			image = (RemoteImageView) findViewById(R.id.cell_image);
			if (friendLocation != null) {
				// The default avatar is used as the placeholder until, or unless, the remote
				// picture loads.
				image.setBackgroundUrl(friendLocation.getPictureURL(), R.drawable.default_user_avatar_sqr);
			}
			
			View action = findViewById(R.id.cell_action);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickOnSendMessage(v);
				}
			});
	
			title.setText(friendLocation.friend.name);
	
			// Taps on the content area that the action button does not consume open the friend's
			// profile instead.
			View content = findViewById(android.R.id.content);
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickOnViewInfo(v);
				}
			});
		}catch(Throwable e){
			Log.e(TAG, "Error in onCreate");
		}
	}

	private void clickOnSendMessage(View v){
		SendMessageActivity.openActivity(getContext(), friendLocation.friend._id, friendLocation.friend.name, true);
		// The dialog is closed after the new screen is launched, so returning from it does not
		// show the card again.
		cancel();
	}
	
	private void clickOnViewInfo(View v){
		ProfileActivity.openActivity(getContext(), friendLocation.friend._id);
		cancel();
	}

	// //////////////////////////////////////////////////////////////
	// Setter and getter
	// //////////////////////////////////////////////////////////////
	
	public void setFriendLocation(FriendLocation friend) {
		this.friendLocation = friend;
	}
}
