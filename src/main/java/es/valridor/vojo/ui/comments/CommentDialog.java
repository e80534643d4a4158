/*
 * Shows one Comment in a titleless dialog: author picture and name, date, like count and text.
 * setComment must be called before the dialog is created, because onCreate fills every view from
 * that comment. Tapping the like count sends a like or unlike request and, on success, updates the
 * stored comment and the counter in place. Tapping the action area opens the author's profile and
 * closes the dialog. Any error during setup is printed and the dialog is still shown.
 */
package es.valridor.vojo.ui.comments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.ui.RemoteImageView;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Comment;
import es.valridor.vojo.requests.NewCommentLikeRequest;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.ui.profile.ProfileActivity;
import es.valridor.vojoapp.R;

/**
 * This dialog show alla the data of a comment and has the possibility to like
 * or dislike a comment.
 */
public class CommentDialog extends Dialog implements android.view.View.OnClickListener {
	private static final String TAG = CommentDialog.class.getSimpleName();

	private Comment comment;
		
	public CommentDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// requestWindowFeature has to run before setContentView, or Android rejects it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_comment);
			// Set after the content view so the window spans the full width and only as tall as
			// its content.
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			setTitle("");
			setupComment();
			// The action area leads to the profile through onClick below.
			View layout = findViewById(R.id.action);
			layout.setOnClickListener(this);
		} catch(Throwable t) {
			t.printStackTrace();
		}	
	}
	
	private void setupComment() {	          
        // Image profile.
        RemoteImageView image = (RemoteImageView) findViewById(R.id.profilePicture);
        image.setBackgroundUrl(comment.getUserPicture(), R.drawable.default_user_avatar);

        // Name.
        ((TextView) findViewById(R.id.userName)).setText(comment.userName);
        
        // Time
        ((TextView) findViewById(R.id.comment)).setText(VojoUtil.humanFullDate(getContext(), comment.time));        
        ((TextView) findViewById(R.id.date)).setText("");
        
        // Likes.
        TextView likes = (TextView) findViewById(R.id.likes);
        // Shows the count held by the comment; clickOnLike changes it later.
        likes.setText(Integer.toString(comment.nlikes));
        likes.setOnClickListener(new View.OnClickListener() {                
            @Override
            public void onClick(View v) {
                clickOnLike(v);
            }
        });      
        // The heart drawable on the right shows whether the current user already likes the
        // comment.
        likes.setCompoundDrawablesWithIntrinsicBounds(0, 0, 
        		comment.userlikes ? R.drawable.ic_menu_like_selected : R.drawable.ic_menu_like, 0);
        
        // Comment.
        ((TextView) findViewById(R.id.comment_text)).setText(comment.text);
        
	}
	
	public void setComment(Comment comment) {
		this.comment = comment;
	}
	
    private void clickOnLike(View v) { 
    	try {
			// Asks for the opposite of the current state; creating or running the request can
			// raise NoUserIdException when no user is registered.
			NewCommentLikeRequest request = new NewCommentLikeRequest(getContext(), comment, !comment.userlikes) {
    			@Override
    			protected void onFailed(RequestResult result) {			
    				
    			}
    			     			
    			@Override
    			protected void onSuccess(Comment c, boolean like) {
    				// Update tha comment.
    				if (!like) {
    					CommentDialog.this.comment.nlikes--;
    					CommentDialog.this.comment.userlikes = false;
    				} else {
    					CommentDialog.this.comment.nlikes++;
    					CommentDialog.this.comment.userlikes = true;
    				}
    				TextView likes = (TextView) CommentDialog.this.findViewById(R.id.likes);
    		        likes.setText(Integer.toString(CommentDialog.this.comment.nlikes));                
    		        likes.setCompoundDrawablesWithIntrinsicBounds(0, 0, 
    		        		CommentDialog.this.comment.userlikes ? R.drawable.ic_menu_like_selected : R.drawable.ic_menu_like, 0);
    			}
			};
			request.execute();
    	} catch (NoUserIdException e) {
    		// Tells the user no user is registered and logs the error instead of sending.
    		VojoUIUtils.userNotFound(getContext());
    		Log.e(TAG, "No user register while liking coment", e);
    	}
    }


	@Override
	public void onClick(View v) {
		// comment.from identifies the author whose profile is opened; the dialog closes
		// afterwards.
		ProfileActivity.openActivity(getContext(), comment.from);
		dismiss();
	}
}
