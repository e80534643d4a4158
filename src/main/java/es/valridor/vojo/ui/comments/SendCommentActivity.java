/*
 * Lets the user write a comment and returns its text to the Activity that started it. openActivity
 * starts it for a result. Tapping the image button reveals the text field and opens the keyboard.
 * Each edit runs validateForm, which enables and restyles the done button only when the field is
 * not empty. The keyboard's send action also validates before sendComment puts the text under
 * TEXT_EXTRA in a RESULT_OK Intent and finishes. The caller rebuilds a Comment from that Intent
 * with getCommentFromIntent.
 */
package es.valridor.vojo.ui.comments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.model.Comment;
import es.valridor.vojoapp.R;

public class SendCommentActivity extends VojoActivity {

	private Button doneButton;
	private EditText messageTextEditText;

	/**
	 * The one key shared by sendComment, which writes it, and getCommentFromIntent, which reads
	 * it.
	 */
	private static final String TEXT_EXTRA = "TEXT_EXTRA"; 
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_comment);
		this.setupViewElements();
	}

	@Override
	protected void setupActionBar(ActionBar ab) {
		ab.setTitle(R.string.title_send_comment);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void setupViewElements() {
		final ImageButton messageText = (ImageButton) findViewById(R.id.send_message_text_button);
		messageTextEditText = (EditText) findViewById(R.id.send_message_text_edit_text);
		doneButton = (Button) findViewById(R.id.done_button);
		// Starts disabled because the field is empty until the user types.
		doneButton.setEnabled(false);
		
		messageTextEditText.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every change, so the button follows the text, including when it is
				// deleted back to empty.
				validateForm();
			}
		});
		
		messageText.setOnClickListener(new View.OnClickListener() {                
            @Override
            public void onClick(View v) {
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                messageText.setVisibility(View.INVISIBLE);                
                messageTextEditText.setVisibility(View.VISIBLE);
                messageTextEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	// SHOW_IMPLICIT opens the keyboard as a gentle request after focus moves to the
            	// field.
            	imm.showSoftInput(messageTextEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }); 
		
		messageTextEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the send action is handled; other actions return false so the default
                // handling still happens.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                	if (validateForm()) {
                		sendComment(v);
                		handled = true;
                	} else {
                		// An empty message is not sent; the user gets a short warning instead.
                		Toast.makeText(v.getContext(), 
    							getString(R.string.alert_warning_message_too_short), Toast.LENGTH_SHORT).show();
                	}
                }
                return handled;
            }
        });
	}
	
	private boolean validateForm() {
		boolean validateForm = false;
		// Any non-empty text passes, so a single space is a valid message.
		validateForm = messageTextEditText.getText().length() > 0;
		doneButton.setEnabled(validateForm);
		doneButton.setBackgroundResource(validateForm ? 
				R.drawable.bg_button_item_enable_click : R.drawable.bg_button_item_disable_light);
		int colorResource = validateForm ? R.color.fgcolor_button_selected : R.color.fgcolor_button_disabled;
		doneButton.setTextColor(getResources().getColor(colorResource));
		return validateForm;
	}

	public void sendComment(View _launcher) {
		// Finds the same field as messageTextEditText by id and returns its text unchanged.
		EditText text = (EditText) findViewById(R.id.send_message_text_edit_text);
		String commentText = text.getText().toString();	
		Intent data = new Intent();		
		data.putExtra(TEXT_EXTRA, commentText); 
		setResult(RESULT_OK, data);
		finish();
	}

	public static Comment getCommentFromIntent(Intent data) {
		// Expects the Intent returned with RESULT_OK; the Comment is built from the text alone.
		String text = data.getStringExtra(SendCommentActivity.TEXT_EXTRA);				
		return new Comment(text);
	}
	
	public static void openActivity(final Activity c, final int requestCode) {
		// The caller gets requestCode back in onActivityResult; the transition slides this screen
		// in while the old one stays put.
		c.startActivityForResult(new Intent(c, SendCommentActivity.class), requestCode);			
		c.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
	}

}
