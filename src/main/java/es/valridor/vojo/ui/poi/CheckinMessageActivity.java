/*
 * Runs the screen for posting a check-in with optional text and image, either at a point of
 * interest (optionally tied to a promo) or as a "footprint" check-in that uses a fixed POI id. The
 * static openers apply a distance-and-freshness rule to the user's location, then pass everything
 * through intent extras, which onCreate reads back into fields. Tapping send builds a
 * NewCheckinRequest. On success it broadcasts the result and may share it on Facebook before
 * finishOK returns RESULT_OK. The static camera carries the picked image Uri across the trip to
 * the camera or gallery app.
 */
package es.valridor.vojo.ui.poi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;

import es.valridor.lib.location.TLocationHelper;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.TCamera;
import es.valridor.vojo.VServer;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoConfig;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.model.CheckinItem;
import es.valridor.vojo.model.PoiCategory;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.requests.NewCheckinRequest;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojo.ui.login.FacebookSession;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

public class CheckinMessageActivity extends VojoActivity {

	public static final String ACTION_MESSAGE_SENT = "VOJO_CHECKIN_SENT";

	/**
	 * Extra keys are written only by the two private openers and read in onCreate, so both sides
	 * must keep using the same constants.
	 */
	private static final String EXTRA_IS_FOOTPRINT = "extra.isfootprint";
	private static final String EXTRA_POI_ID = "extra.poi_id";
	private static final String EXTRA_POI_CATEGORY = "extra.poi_cat";
	private static final String EXTRA_POI_ADDRESS = "extra.poi_address";
	private static final String EXTRA_POI_NAME = "extra.poi_name";
	private static final String EXTRA_POI_CAPTION = "extra.poi_text";
	private static final String EXTRA_USER_LAT = "extra.user_lat";
	private static final String EXTRA_USER_LNG = "extra.user_lng";
	private static final String EXTRA_PROMO_ID = "extra.promoid";

	private static final String TAG = CheckinMessageActivity.class
			.getSimpleName();

	/**
	 * static id para saber si se está haciendo checkin sobre la "huella" o no
	 */
	private static final String FOOTPRINT_POI_ID = "3";

	private EditText messageTextEditText;
	private ImageButton messageTextButton;
	private ImageButton messageImageButton;

	/**
	 * Holds the attached image. onCamera takes it from camera.bitmap, or onResume reloads it from
	 * camera.imageUri. It is sent with the request and recycled in onDestroy.
	 */
	private Bitmap imageMessage;
	private String poiId;
	private String promoId;
	/**
	 * Both stay 0 when the opener had no location, because onCreate reads them with a default of
	 * 0.
	 */
	private double ulat;
	private double ulng;
	private String poiName;
	private String poiAddress;
	private String caption;
	private int poiCategory;

	private static final int REQUEST_CODE_INTENT_IMAGE = 11001;

	/**
	 * Static, so the camera state survives the round trip to the camera or gallery app. The
	 * openers clear its bitmap and image Uri so one screen never shows an image picked for another.
	 */
	private static TCamera camera = new TCamera();
	private boolean isFootprint = false;
	/**
	 * Starts from the stored preference and follows the switch. clickOnDone writes it back, and
	 * shareWithFacebook reads only that stored preference.
	 */
	private boolean publish = true;

	/**
	 * Waiting dialog shown during a Facebook share; both share callbacks dismiss it.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_checkin);

		if (getIntent() != null) {
			Intent intent = getIntent();
			isFootprint = intent.getBooleanExtra(EXTRA_IS_FOOTPRINT, false);
			// For a footprint the address extra is ignored, so poiAddress stays null and
			// setupViewElements hides the subtitle.
			if (!isFootprint) {
				poiAddress = intent.getStringExtra(EXTRA_POI_ADDRESS);
			}
			poiId = intent.getStringExtra(EXTRA_POI_ID);
			promoId = intent.getStringExtra(EXTRA_PROMO_ID);
			poiName = intent.getStringExtra(EXTRA_POI_NAME);
			caption = intent.getStringExtra(EXTRA_POI_CAPTION);
			// A default of 0 leaves the layout's own icon, because setupViewElements only sets an
			// icon for categories above 0.
			poiCategory = intent.getIntExtra(EXTRA_POI_CATEGORY, 0);
			ulat = intent.getDoubleExtra(EXTRA_USER_LAT, 0);
			ulng = intent.getDoubleExtra(EXTRA_USER_LNG, 0);
		}

		findViewById(R.id.activity_header).setVisibility(
				isFootprint ? View.GONE : View.VISIBLE);

		// Must follow the extras reads, because it uses poiName, poiAddress and poiCategory. It
		// must also precede the text check below, because it assigns messageTextEditText.
		setupViewElements();

		// Facebook
		publish = VojoPrefs.canPublishOnFacebook(getContext());
		CompoundButton publishSwitch = (CompoundButton) findViewById(R.id.publish_facebook);
		if (publishSwitch != null) {
			publishSwitch.setChecked(publish);
			publishSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton toggleButton,
								boolean isChecked) {
							publish = isChecked;
						}
					});
		}

		// When the field already holds text, it is shown in place of the text button.
		if (!TextUtils.isEmpty(messageTextEditText.getText())) {
			hideTextButton();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the Uri is saved. onRestoreInstanceState runs before onResume, which rebuilds the
		// bitmap from it.
		savedInstanceState.putParcelable("imageUri", camera.imageUri);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Checked after super, which restores the views, so any restored text is already in the
		// field.
		if (!TextUtils.isEmpty(messageTextEditText.getText())) {
			hideTextButton();
		}
		Uri uriFromBundle = (Uri) savedInstanceState.getParcelable("imageUri");
		if (uriFromBundle != null) {
			camera.imageUri = uriFromBundle;
		}
	}

	/**
	 * The promoId extra is added only for promo check-ins; otherwise a bare RESULT_OK is returned.
	 */
	public void finishOK() {
		if (promoId != null) {
			Intent result = new Intent();
			result.putExtra("promoId", promoId);
			setResult(RESULT_OK, result);
		} else
			setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void setupActionBar(ActionBar actionBar) {
		if (isFootprint)
			actionBar.setTitle(R.string.title_activity_checkin_footprint);
		else
			actionBar.setTitle(R.string.title_activity_checkin);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads only when no bitmap is held, so an image already taken over by onCamera
		// (onActivityResult runs before onResume) is not reloaded.
		if (camera.imageUri != null && imageMessage == null) {
			imageMessage = TCamera.getBitmap(this, camera.imageUri);
		}
		if (imageMessage != null) {
			setImageButton(imageMessage);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageMessage != null) {
			imageMessage.recycle();
			imageMessage = null;
		}
	}

	private void setupViewElements() {
		messageImageButton = (ImageButton) findViewById(R.id.send_message_image_button);
		messageTextEditText = (EditText) findViewById(R.id.send_message_text_edit_text);
		messageTextButton = (ImageButton) findViewById(R.id.send_message_text_button);

		messageTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeTextMessage();
			}
		});

		// Check the keyboard Send action
		messageTextEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME Send action submits; returning false for other actions leaves them
				// to default handling.
				boolean handle = (actionId == EditorInfo.IME_ACTION_SEND);
				if (handle) {
					clickOnDone(v);
				}
				return handle;
			}
		});
		
		messageImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen image comes back through onActivityResult with
				// REQUEST_CODE_INTENT_IMAGE.
				camera.openIntentCameraAndGallery(CheckinMessageActivity.this,
						REQUEST_CODE_INTENT_IMAGE,
						R.string.remember_add_image_chooser,
						R.string.error_no_camera_client);
			}
		});

		// A null or empty name shows as an empty title.
		String title = TextUtils.isEmpty(poiName) ? "" : poiName;
		((TextView) findViewById(R.id.title)).setText(title);

		if (TextUtils.isEmpty(poiAddress)) {
			((TextView) findViewById(R.id.subtitle)).setVisibility(View.GONE);
		}
		else {
			((TextView) findViewById(R.id.subtitle)).setText(poiAddress);
		}
		
		if(poiCategory>0){
			((ImageView)findViewById(R.id.icon)).setImageResource(PoiCategory.getCategoryResource(poiCategory, false));
		}
	}

	public void clickOnDone(View v) {
		
		// Saved before the request because shareWithFacebook checks the stored preference rather
		// than the field.
		VojoPrefs.setPublishOnFacebook(getContext(), publish);

		// Check if user exists in settings
		try {
			// If building or running the request throws NoUserIdException, the catch below shows
			// the user-not-found feedback and logs it, and nothing is sent.
			NewCheckinRequest req = new NewCheckinRequest(
					v.getContext(),
					poiId,
					promoId,
					messageTextEditText.getText().toString(),
					imageMessage, 
					ulat,
					ulng,
					true) {

				@Override
				protected void onSuccess(CheckinItem result) {
					CheckinItem.broadcast(CheckinMessageActivity.this.getContext(), result);
					// Shares the check-in's own server image when it has one, and otherwise the
					// POI picture URL.
					shareWithFacebook(poiName, result.text, 
							result.image==null ? 
									PointOfInterest.getPictureURL(poiId) : VServer.staticFile(result.image));
				}

				@Override
				protected void onFailed(RequestResult result) {
					// Only error code 429 gets the dedicated dialog, which leaves the screen open.
					// A null result or any other error shows the not-connected toast.
					if(result!=null){
						// 429: no offer items left for this checkin
						if(result.errorCode==429){
							FeedbackDialog.black(
									CheckinMessageActivity.this.getContext(),
									R.drawable.feedback_no_items,
									R.string.feedback_checking_no_offer_items, 
									0, 
									R.string.feedback_checking_no_offer_items_ok,
									new FeedbackDialog.FeedbackListenerAdapter() {
										@Override
										public void onClick(FeedbackDialog dialog, boolean cancel, boolean ok) {}
									}
								);
							return;
						}
					}
					Toast.makeText(CheckinMessageActivity.this, R.string.alert_error_not_connected, Toast.LENGTH_LONG).show();
				}
			};
			req.execute();
		} catch (NoUserIdException e) {
			VojoUIUtils.userNotFound(getContext());
			Log.e(TAG, "No user register while checkin", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Image results are consumed by onCamera. Every other request code is forwarded to the
		// active Facebook Session, and any exception it throws is printed and ignored.
		boolean feedbackFacebookSession = true;
		
		switch(requestCode){
		
			case REQUEST_CODE_INTENT_IMAGE: 
				onCamera(requestCode, resultCode, data);
				feedbackFacebookSession = false;
				break;
	
		}
		
		if (feedbackFacebookSession) {
			if(Session.getActiveSession()!=null){
				try{
					Session.getActiveSession().onActivityResult(
							this,
							requestCode, 
							resultCode, 
							data);
				}
				catch(Exception e){e.printStackTrace();}
			}
		}
	}
	
	private void shareWithFacebook(final String title, final String message, final String image){
		// With publishing off, the screen finishes at once after a successful check-in.
		if(!VojoPrefs.canPublishOnFacebook(getContext())){
			finishOK();
			return;
		}
		
		pd = VojoUIUtils.showWaitingDialog(this);
		// The caption field is the default share description for a POI and empty for a footprint;
		// the title is the POI name.
		FacebookSession.getInstance().shareOnFacebook(
				this, 
				title,
				caption,
				message, 
				image,
				new FacebookSession.FacebookShareListener() {						
					@Override
					public void onShareFacebookSuccess() {
						VojoUIUtils.dismissWaitingDialog(pd);
						finishOK();
					}							
					@Override
					public void onShareFacebookFailure(int errorCode, String errorMessage) {
						VojoUIUtils.dismissWaitingDialog(pd);
						// Retry re-runs the whole share, which shows a fresh waiting dialog.
						// Declining still finishes with OK, because the check-in itself already
						// succeeded.
						FeedbackDialog.warning(getContext(), R.string.alert_error_sharing_facebook, R.string.btn_retry, new FeedbackDialog.FeedbackListenerAdapter() {
							@Override
							public void onClick(FeedbackDialog dialog, boolean cancel, boolean retry) {
								if(retry){
									shareWithFacebook(title, message, image);
								}
								else{
									finishOK();
								}
							}
						});
					}
				}
		);
	}

	private void hideTextButton() {
		// INVISIBLE rather than GONE, so the button keeps its layout space.
		messageTextButton.setVisibility(View.INVISIBLE);
		messageTextEditText.setVisibility(View.VISIBLE);
		messageTextEditText.requestFocus();
	}
	
	private void writeTextMessage() {
		hideTextButton();

		// Show keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(messageTextEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void onCamera(int requestCode, int resultCode, Intent data) {
		// The bitmap moves from the static camera to imageMessage, and camera.bitmap is cleared so
		// the static holder does not keep it.
		camera.onActivityResult(this, requestCode, resultCode, data);
		if (camera.bitmap != null) {
			imageMessage = camera.bitmap;
			camera.bitmap = null;
		}
	}
	
	private void setImageButton(Bitmap thumb) {
		messageImageButton.setImageBitmap(thumb);
		messageImageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageMessage = thumb;
	}

	/**
	 * A null poi opens a footprint check-in with no distance check. Otherwise it checks in at
	 * poi.id with no promo, through the distance rule.
	 */
	public static void openActivity(Activity activity, int requestCode, PointOfInterest poi) {
		Location ulocation = VojoApp.getFixedLocation();
		
		if (poi == null) {
			_openActivityForFootprint(activity, ulocation, requestCode);
			return;
		}
		
		String id = poi.id;
		String name = poi.name;
		String address = poi.address;
		int category = poi.categoryId;
		String text = activity.getString(R.string.share_fb_default_description, VojoApp.getUsername());
		
		openActivityForCheckin(activity, id, null, name, address, category, text, ulocation, requestCode, poi.location);
	}

	/**
	 * Uses promo.poiId and promo.id rather than poi.id, so promo must be non-null whenever poi is
	 * non-null.
	 */
	public static void openActivity(Activity activity, int requestCode, PointOfInterest poi, Promo promo) {
		Location ulocation = VojoApp.getFixedLocation();
		
		if (poi == null) {
			_openActivityForFootprint(activity, ulocation, requestCode);
			return;
		}
		
		String name = poi.name;
		String address = poi.address;
		int category = poi.categoryId;
		String text = activity.getString(R.string.share_fb_default_description, VojoApp.getUsername());
		
		openActivityForCheckin(activity, promo.poiId, promo.id, name, address, category, text, ulocation, requestCode, poi.location);
	}

	private static void openActivityForCheckin(Activity activity,
			String id,
			String promoid,
			String name, 
			String address, 
			int category, 
			String text,
			Location ulocation, 
			int requestCode, 
			Location location) {

		// distanceTo gives metres. Trace: with a fixed location 150 m from the POI and a limit of
		// 100, this branch is taken. A last location 60 m away that is newer than now minus
		// MAX_CHECKIN_TIME is then used instead. A last location that is too old or too far leads
		// to one of the badPosition dialogs.
		if (ulocation==null || ulocation.distanceTo(location)>VojoConfig.MAX_CHECKIN_DISTANCE) {
			VojoApp app = (VojoApp)activity.getApplication();
			Location lastLocation = app.getLastLocation();
			long lastLocationDelay = System.currentTimeMillis()-VojoConfig.MAX_CHECKIN_TIME;
			
			if( lastLocation!=null && 
				lastLocation.distanceTo(location)<=VojoConfig.MAX_CHECKIN_DISTANCE && 
				lastLocation.getTime()>lastLocationDelay){
				
				_openActivityForCheckin(activity, id, promoid, name, address, category, text, lastLocation, requestCode);
			}
			else{
				// The first TLocationHelper check that fails picks the "internet" texts, and the
				// second picks the "gps" texts. If both pass, the user is reported as simply too
				// far.
				if(!TLocationHelper.checkGPSEnable(activity, false, true)){
					badPosition(
						activity, 
						R.string.feedback_checking_too_far_internet_title, 
						R.string.feedback_checking_too_far_internet_subtitle);
				}
				else if(!TLocationHelper.checkGPSEnable(activity, true, false)){
					badPosition(
						activity, 
						R.string.feedback_checking_too_far_gps_title, 
						R.string.feedback_checking_too_far_gps_subtitle);
				}
				else{
					badPosition(
						activity, 
						R.string.feedback_checking_too_far_distance_title, 
						R.string.feedback_checking_too_far_distance_subtitle);
				}
			}			
		} else {
			_openActivityForCheckin(activity, id, promoid, name, address, category, text, ulocation, requestCode);
		}
	}
	
	/**
	 * Only informs the user with a no-op listener; the check-in screen is not opened.
	 */
	private static void badPosition(Context context, int title, int subtitle){
		FeedbackDialog.black(
				context, 
				R.drawable.feedback_no_position,
				title,  
				subtitle, 
				R.string.feedback_checking_too_far_ok,
				new FeedbackDialog.FeedbackListenerAdapter() {
					@Override
					public void onClick(FeedbackDialog dialog, boolean cancel, boolean ok) {}
				});
	}

	private static void _openActivityForCheckin(
			Activity activity,
			String id, 
			String promoid,			
			String name,
			String address,
			int category, 
			String text, 
			Location ulocation, 
			int requestCode) {
		
		Intent intent = new Intent(activity, CheckinMessageActivity.class);
		// Clears the shared camera state so the new screen starts without an earlier image.
		camera.bitmap = null;
		camera.imageUri = null;
		intent.putExtra(EXTRA_IS_FOOTPRINT, false);
		intent.putExtra(EXTRA_POI_ID, id);
		intent.putExtra(EXTRA_PROMO_ID, promoid);
		intent.putExtra(EXTRA_POI_NAME, name);
		intent.putExtra(EXTRA_POI_ADDRESS, address);
		intent.putExtra(EXTRA_POI_CATEGORY, category);
		intent.putExtra(EXTRA_POI_CAPTION, text);
		// With no location the coordinate extras are omitted, and onCreate falls back to 0.
		if(ulocation!=null){
			intent.putExtra(EXTRA_USER_LAT, ulocation.getLatitude());
			intent.putExtra(EXTRA_USER_LNG, ulocation.getLongitude());
		}
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
	}

	private static void _openActivityForFootprint(Activity activity, Location ulocation, int requestCode) {
		Intent intent = new Intent(activity, CheckinMessageActivity.class);
		camera.bitmap = null;
		camera.imageUri = null;
		intent.putExtra(EXTRA_IS_FOOTPRINT, true);
		// A footprint uses the fixed POI id, category 30 and an empty caption; its address extra
		// is later ignored by onCreate.
		intent.putExtra(EXTRA_POI_ID, FOOTPRINT_POI_ID);
		intent.putExtra(EXTRA_POI_NAME, activity.getString(R.string.checkin_footprint_name_with_username, VojoApp.getUsername()));
		intent.putExtra(EXTRA_POI_ADDRESS, activity.getString(R.string.checkin_footprint_address));
		intent.putExtra(EXTRA_POI_CATEGORY, 30);
		intent.putExtra(EXTRA_POI_CAPTION, "");
		if(ulocation!=null){
			intent.putExtra(EXTRA_USER_LAT, ulocation.getLatitude());
			intent.putExtra(EXTRA_USER_LNG, ulocation.getLongitude());
		}
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
	}

}
