/*
 * Runs an Android screen where the user composes a message from text, a camera or gallery image
 * and a map of the last known position, then sends it to chosen contacts or, with the proximity
 * box checked, to a location. onCreate reads the launch extras, setupViewElements wires every
 * control, and each change to the text, image, location, recipients or checkbox calls
 * validateForm, which enables the done button. The done button and the keyboard Send action both
 * reach clickOnDone, which picks sendMessageToLocation or sendMessageToFriend. Each of those
 * builds a NewMessageRequest whose callbacks show a feedback dialog and broadcast the created
 * messages. The fields recipients, location, imageMessage and isOnlyLocation are the state that
 * validation and both send paths read.
 */
package es.valridor.vojo.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import es.valridor.lib.geolocalapi.GeoLocalAPI;
import es.valridor.lib.geolocalapi.GeoLocalClientCallback;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.TCamera;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.model.Message;
import es.valridor.vojo.model.SimpleContact;
import es.valridor.vojo.requests.NewMessageRequest;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SendMessageActivity extends VojoActivity {
	
	/**
	 * Intent extra keys, written by the openActivity helpers at the bottom and read back in
	 * onCreate.
	 */
	private static final String EXTRA_USER_ID = "extra.userid";
	private static final String EXTRA_USER_NAME = "extra.username";
	private static final String EXTRA_FEEDBACK = "extra.feedback";
	private static final String EXTRA_ONLY_LOCATION = "extra.loc";

	private static final String TAG = SendMessageActivity.class.getName();
	
	/**
	 * Radius handed to addGeofence when a location message is registered around the sender's fixed
	 * position.
	 */
	protected static final Double GEO_DISTANCE = 50.0d;

	/**
	 * Request codes that onActivityResult uses to tell the contacts picker result from the camera
	 * or gallery result.
	 */
	private static final int REQUEST_CODE_SELECT_CONTACTS = 0;

	private static final int REQUEST_CODE_INTENT_IMAGE = 1;
	
	private TextView recipientsText;
	private ImageButton messageImageButton;
	private ImageButton messageTextButton;
	private EditText messageTextEditText;
	private View messageImageButtonClose;
	
	private Button doneButton; 
	private ImageView messageLocationButton;
	private View messageLocationButtonClose;
	/**
	 * Set from the application's last location when the location button is tapped, and cleared by
	 * deleteLocation; any non-null value makes the message content valid.
	 */
	private Location location = null;
	private Bitmap imageMessage; 
	/**
	 * Null until contacts are picked or a single friend is passed in; getRecipients turns it into
	 * the list of contact ids sent with the request.
	 */
	private SimpleContact[] recipients = null;
	private boolean isOnlyLocation = false;
		
	private TCamera camera = new TCamera();
	/**
	 * When false, a successful send closes the screen at once instead of first showing the
	 * confirmation dialog.
	 */
	private boolean showFeedback = true;
	/**
	 * Turned off when the screen is opened for one fixed friend, so clickOnSelectContacts does
	 * nothing.
	 */
	private boolean allowMoreRecipients = true;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_send_message);
		// With no extras, the defaults leave feedback on, proximity off and recipients open to
		// selection.
		if (getIntent() != null) {
			showFeedback = getIntent().getBooleanExtra(EXTRA_FEEDBACK, true);
			isOnlyLocation = getIntent().getBooleanExtra(EXTRA_ONLY_LOCATION, false);
			String userId = getIntent().getStringExtra(EXTRA_USER_ID);
			// A friend id locks the recipients to that one contact and hides the footer, so
			// refreshFieldTo shows only that name.
			if (userId != null) {
				String name = getIntent().getStringExtra(EXTRA_USER_NAME);
				allowMoreRecipients = false;
				recipients = new SimpleContact[]{ new SimpleContact(userId, name, true) };
				findViewById(R.id.layout_footer_send_message).setVisibility(View.GONE);
			} // @refactor "to" should be replaced by component
		}
		setupViewElements();
		refreshFieldTo();
	}



	@Override
	protected void onResume() {
		super.onResume();
		// onCamera only stores the picked bitmap; the thumbnail is drawn and the form rechecked
		// here, because the result is delivered before the screen resumes.
		if (imageMessage != null)
			setImageButton(imageMessage);
	}



	/************** PROCESOS AUXILIARES PARA GUARDAR ESTADOS ******************/

	/** _**___**___*_ GUARDAR ESTADO Y RECUPERARLO *____*______*____**_**___**__ */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keeps the camera's pending image Uri, so the picture can still be read if the screen is
		// recreated while the camera or gallery app is in front.
		savedInstanceState.putParcelable("imageUri", camera.imageUri);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		camera.imageUri = (Uri) savedInstanceState.getParcelable("imageUri");
	}
	/** ___**___**__*____*_____*__ ACTIONBAR _*___*_____**___**___**___**___**__ */
	@Override
	protected void setupActionBar(ActionBar ab) {
		ab.setTitle(R.string.title_activity_send_message);
	}

	/** ___**___**__*____*_____*__ CARGAR E INICIAR EL XML *___*_____**___**___ */
	private void setupViewElements() {
		messageTextButton = (ImageButton) findViewById(R.id.send_message_text_button);
		messageImageButton = (ImageButton) findViewById(R.id.send_message_image_button);
		messageTextEditText = (EditText) findViewById(R.id.send_message_text_edit_text);
		recipientsText = (TextView) findViewById(R.id.to_header_identifiers_text);
		
		doneButton = (Button) findViewById(R.id.message_done_button);
		// Starts disabled; validateForm at the end of setup sets the real state.
		doneButton.setEnabled(false);
		
		messageTextEditText.addTextChangedListener(new TextWatcher(){
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    @Override
		    public void afterTextChanged(Editable s) {
		        validateForm();
		    }
		});

		messageTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeTextMessage();
			}
		});
		
		// The keyboard Send action calls clickOnDone only when the done button is enabled.
		messageTextEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	boolean handled = false;
	            // Send is reported as handled even when the form is invalid, so the keyboard takes
	            // no default action.
	            if (actionId == EditorInfo.IME_ACTION_SEND) {
	            	if (doneButton.isEnabled())
	            		clickOnDone(v);
					handled = true;
	            }
	            return handled;
	        }
	    });

		// ___*___*___*___ BOTON PARA USAR LA FOTO DE LA CAMARA *___*___*___*___* 
		messageImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a chooser between the camera and the gallery, and the result comes back to
				// onActivityResult under REQUEST_CODE_INTENT_IMAGE.
				camera.openIntentCameraAndGallery(SendMessageActivity.this, REQUEST_CODE_INTENT_IMAGE, R.string.remember_add_image_chooser, R.string.error_no_camera_client);	
			}
		});
		
		// ___*___*___*___ BOTON PARA BORRAR LA FOTO DE LA CAMARA *___*___*___*___
		messageImageButtonClose = findViewById(R.id.send_message_image_button_close);
		messageImageButtonClose.setVisibility(View.GONE);
		messageImageButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteImage(v);
			}
		});

		messageLocationButton = (ImageView) findViewById(R.id.send_message_location_button);
		messageLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getApplication() instanceof VojoApp) {
					VojoApp app = (VojoApp) getApplication(); 
					// 1) Esta parte del codigo extrae de la Location actual los parámetros necesarios
					// para generar la imagen cartográfica. Para probar en local habría que enchufar un GPS
					// al emulador
					messageLocationButton.setImageResource(android.R.color.transparent);
					((ImageView)findViewById(R.id.send_message_location_button_bg)).setImageResource(android.R.color.transparent);
					// Only runs when the application object is a VojoApp, which supplies the
					// position.
					location = app.getLastLocation();
					int w = messageImageButton.getWidth();
					int h = messageImageButton.getHeight();
					double lat = location.getLatitude();
					double lng = location.getLongitude();
					// Locale.US keeps a decimal point in the coordinates, since some locales
					// format %f with a comma. The map is requested at half the button size and
					// Picasso scales it up: for a 200x120 button the URL asks for 100x60 and the
					// image is resized back to 200x120 and center-cropped.
					String mapURL = String.format(Locale.US, "http://maps.googleapis.com/maps/api/staticmap?size=%dx%d&sensor=false&scale=1&zoom=16&markers=%f,%f",(w/2),(h/2), lat, lng);
					
					Picasso p = Picasso.with(getContext());
					// NO_STORE keeps the map out of Picasso's memory cache, and the progress
					// animation shows while it loads.
					p.load(mapURL).resize(w, h).centerCrop()
					.memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_STORE)
					.placeholder(R.drawable.animation_progress)
					.into(messageLocationButton, new com.squareup.picasso.Callback() {
						
						@Override
						public void onError() {
							((ImageView)findViewById(R.id.send_message_location_button_bg)).setImageResource(R.drawable.path);
						}
						
						@Override
						public void onSuccess() {
							messageLocationButtonClose.setVisibility(View.VISIBLE);
						}
					});
					// Runs right after the load starts, so the form turns valid from the stored
					// location without waiting for the map image.
					validateForm();
				}
			}
		});
		
		messageLocationButtonClose = findViewById(R.id.send_message_location_button_close);
		messageLocationButtonClose.setVisibility(View.GONE);
		messageLocationButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteLocation(v);
			}
		});
		CheckBox cb = (CheckBox) findViewById(R.id.proximity);
		// Reflects the extra passed in by the third openActivity overload; ticking it later
		// removes the need for recipients in validateForm.
		cb.setChecked(isOnlyLocation);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				isOnlyLocation = b;
				validateForm();
			}
		});

		validateForm();
	}

	private void validateForm() {
		// recipients AND (comment OR imageMessage OR location)
		boolean valid = (isOnlyLocation || (recipients != null && recipients.length > 0))
				&& (messageTextEditText.getText().length() > 0 || imageMessage != null || location != null);
		
		doneButton.setEnabled(valid);
		// Background and text colour follow the enabled state, so a disabled button also looks
		// disabled.
		doneButton.setBackgroundResource(valid ? R.drawable.bg_button_item_enable_click : R.drawable.bg_button_item_disable_light);
		int color = getResources().getColor(valid ? R.color.fgcolor_button_selected : R.color.fgcolor_button_disabled);
		doneButton.setTextColor(color);
	}

	public void clickOnDone(View v) {
		// The checkbox state at the moment of sending decides the path, not the state when the
		// screen opened.
		if (isOnlyLocation)
			sendMessageToLocation();
		else
			sendMessageToFriend();
	}

	private void deleteLocation(View v) {
		location = null;
		messageLocationButton.setImageResource(android.R.color.transparent);
		messageLocationButtonClose.setVisibility(View.GONE);
		((ImageView)findViewById(R.id.send_message_location_button_bg)).setImageResource(R.drawable.path);
		validateForm();
	}
	
	private void deleteImage(View v) {
		imageMessage = null;
		messageImageButton.setImageResource(android.R.color.transparent);
		messageImageButtonClose.setVisibility(View.GONE);
		validateForm();
	}

	private void sendMessageToLocation() {
		// A location message needs the application's fixed position; without one an error dialog
		// shows and no request is built.
		final Location myLocation = VojoApp.getFixedLocation();
		if (myLocation != null) {
			try {
				// The extra true argument marks the request as a location message; recipients may
				// still be included if any were picked.
				NewMessageRequest request = new NewMessageRequest(this, location,
						messageTextEditText.getText().toString(), imageMessage, getRecipients(), true) {
					
					@Override
					protected void onFailedSendMessageRequest(RequestResult result) {
						showDialogErrorNotSent();
					}
					
					@Override
					protected void onSuccessfulSendMessageRequest(Message[] messages) {
						// Exactly one created message is expected, since its id becomes the
						// geofence key; any other count is treated as a failure.
						if (messages.length == 1) {
							GeoLocalAPI geoApi = VojoApp.getGeoApi();
							// El callback se ejecuta de forma asíncrona. Debería actualizarse la API
							geoApi.addGeofence(c, messages[0].messageId, myLocation.getLatitude(), myLocation.getLongitude(), GEO_DISTANCE,
									new GeoLocalClientCallback.GeoLocalJSONArrayCallback() {
								
								@Override
								protected void handleResponse(JSONArray response) {
			 						// The confirmation comes from the geofence callback, while the
			 						// broadcast below runs as soon as registration is started.
			 						showFeedbackOk(true);
								}
								@Override
								protected void handleError(Integer errorCode, String cause) {
									showDialogErrorNotSent();
								}
							});
							Message.broadcast(SendMessageActivity.this, messages);
						} else {
							showDialogErrorNotSent();
						}
					}
				};
				request.execute();
				
			} catch (NoUserIdException e) {
				VojoUIUtils.userNotFound(getContext());
				Log.e(TAG, "No user register while sending message", e);
			}
		} else {
			showDialogErrorNotSent();
		}
	}

	private List<String> getRecipients() {
		List<String> toElements = new ArrayList<String>();
		// Both branches return the same list, which is empty when no contacts were chosen.
		if (recipients != null){
			for (SimpleContact sc: recipients) {
				toElements.add(sc.id);
			}
			return toElements;
		} else {
			return toElements;
		}
	}

	private void sendMessageToFriend() {
		// Only a null array is refused here; an empty array still reaches the request.
		if (recipients == null) {
			Toast t = Toast.makeText(this.getApplicationContext(), R.string.alert_error_no_recipients, Toast.LENGTH_LONG);
			t.show();
		} else {
			try {
				NewMessageRequest request = new NewMessageRequest(this, location,
						messageTextEditText.getText().toString(), imageMessage, getRecipients()) {
					
					@Override
					protected void onFailedSendMessageRequest(RequestResult result) {
						showDialogErrorNotSent();
					}
					
					@Override
					protected void onSuccessfulSendMessageRequest(Message[] messages) {
 						// Feedback comes first, then the created messages are broadcast to the
 						// rest of the app.
 						showFeedbackOk(false);
						Message.broadcast(SendMessageActivity.this, messages);
					}
				};
				request.execute();
			} catch (NoUserIdException e) {
				VojoUIUtils.userNotFound(getContext());
				Log.e(TAG, "No user register while sending message", e);
			}
		}
	}
	
	private void showFeedbackOk(boolean isLocation) {
		// With feedback off the screen closes at once; otherwise it closes when the dialog button
		// is pressed.
		if (!showFeedback) {
			finish();
		} else {
			// Location sends and friend sends get different confirmation texts.
			int i = isLocation ? R.string.alert_ok_message_sent_to_location : R.string.alert_ok_message_sent;
			FeedbackDialog.ok(getContext(), i, R.string.btn_continue,
					new FeedbackDialog.FeedbackListenerAdapter() {
				@Override
				public void onClick(FeedbackDialog d, boolean back, boolean ok) {
					finish();
				}
			});
		}
	}

	
	

	public void clickOnSelectContacts(View v) {
		if (allowMoreRecipients) {
			Intent i = new Intent(this, ContactsListActivity.class);
			// Passes the current selection so the picker can show it; the picker returns the full
			// new list under the same key.
			i.putExtra("recipients_list", recipients);
			startActivityForResult(i, REQUEST_CODE_SELECT_CONTACTS);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_SELECT_CONTACTS:
			// A cancelled picker leaves the earlier recipients untouched.
			if (resultCode == Activity.RESULT_OK) {
				recipients = SimpleContact.toMyObjects(data.getParcelableArrayExtra("recipients_list"));
				refreshFieldTo();
				validateForm();
			}
			break;
		case REQUEST_CODE_INTENT_IMAGE:
			// The image result is handed to the camera helper whatever the result code, and the
			// helper decides whether a bitmap was produced.
			onCamera(requestCode, resultCode, data);
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void showDialogErrorNotSent() {
		// A null listener means the dialog only closes and the screen stays open, so the user can
		// retry.
		FeedbackDialog.error(this, R.string.alert_error_cannot_send_message,	
				R.string.btn_continue, null);
	}

	private void refreshFieldTo() {
		StringBuilder sb = new StringBuilder();
		if (recipients != null) {
			for (SimpleContact sc: recipients) {
				// Names are joined with commas and no spaces, for example "A,B"; a null array
				// gives an empty header.
				if (sb.length() > 0)
					sb.append(",");
				sb.append(sc.name);
			}
		}
		recipientsText.setText(sb.toString());
	}

	private void writeTextMessage() {
		// The text button is swapped for the edit field, which is focused with the soft keyboard
		// shown.
		messageTextButton.setVisibility(View.INVISIBLE);
		messageTextEditText.setVisibility(View.VISIBLE);
		messageTextEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(messageTextEditText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/************** INTENT OPCION CAMARA ******************/
	private void onCamera(int requestCode, int resultCode, Intent data) {
		// The camera helper reads the image through the Uri saved in onSaveInstanceState and
		// exposes it as bitmap.
		camera.onActivityResult(this, requestCode, resultCode, data);
		if (camera.bitmap != null) { // se podría pedir el bitmap del intent, pero no se reciben bitmaps en librería... 
			imageMessage = camera.bitmap;
			// Only the close button is shown here; the thumbnail is drawn in onResume.
			messageImageButtonClose.setVisibility(View.VISIBLE);
		}
	}
	
	/** ____*_____*___ SETEAR IMAGEN PARA EL BOTON DE IMAGEN ____*___*_____*___*/
	private void setImageButton(Bitmap thumb) {
		try {
			messageImageButton.setImageBitmap(thumb);
			messageImageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageMessage = thumb;
		} catch (Throwable tr) { }	
		// The form is rechecked even if setting the bitmap fails, and in that case imageMessage
		// keeps its earlier value.
		validateForm();
	}


	/**** MENSAJES ABRIR ACTIVITY ***/
	public static void openActivity(Activity activity) {
		// just open the activity
		activity.startActivity(new Intent(activity, SendMessageActivity.class));
		// Opens the screen with no extras, so recipients come from the picker and proximity starts
		// unchecked.
		activity.overridePendingTransition(R.anim.slide_in_rigth,
				R.anim.slide_none);
	}
	public static void openActivity(Context c, String friendId, String friendName, boolean feedback) {
		// just open the activity
		Intent i = new Intent(c, SendMessageActivity.class);
		// A null friendId behaves like the plain overload except for the feedback flag; a non-null
		// one locks the recipients in onCreate.
		i.putExtra(EXTRA_USER_ID, friendId);
		i.putExtra(EXTRA_USER_NAME, friendName);
		i.putExtra(EXTRA_FEEDBACK, feedback);
		c.startActivity(i);
		// The slide animation only applies when the context is an Activity.
		if (c instanceof Activity) {
			((Activity) c).overridePendingTransition(R.anim.slide_in_rigth,
					R.anim.slide_none);
		}
	}

	/**
	 * Opens the screen with only the proximity preset, leaving feedback on and recipients open to
	 * selection.
	 */
	public static void openActivity(Activity activity, boolean onlyLocation) {
		// just open the activity
		Intent i = new Intent(activity, SendMessageActivity.class);
		// pre-select send message to location checkbox when requested
		i.putExtra(EXTRA_ONLY_LOCATION, onlyLocation);
		activity.startActivity(i);
		activity.overridePendingTransition(R.anim.slide_in_rigth,
				R.anim.slide_none);
	}
	/**** FIN MENSAJES ABRIR ACTIVITY ***/
}
