/*
 * Lets the user share a stage on Facebook along with a snapshot of its route. openActivity builds
 * a title and caption from a Stage and TrackSection and starts this screen for a result, passing
 * them and the route path as extras. onCreate reads the extras and draws the path on a
 * non-interactive map. When the user sends, clickOnDone renders the map container to a bitmap and
 * uploads it. It then posts the title, caption, typed message and image URL through
 * FacebookSession, and on success the activity returns RESULT_OK and finishes.
 */
package es.valridor.vojo.ui.tracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.Session;

import es.valridor.vojo.VServer;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.mapsforge.VojoMapView;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.TrackSection;
import es.valridor.vojo.requests.UploadFileRequest;
import es.valridor.vojo.ui.login.FacebookSession;
import es.valridor.vojo.ui.map.BBPolyline;
import es.valridor.vojo.ui.map.StageLayer;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

public class ShareTrackerActivity extends VojoActivity {

	/**
	 * Intent extra keys; only the openActivity methods below write them.
	 */
	private static final String EXTRA_SHARE_PATH = "extra.share_path";
	private static final String EXTRA_SHARE_TITLE = "extra.share_title";
	private static final String EXTRA_SHARE_CAPTION = "extra.share_text";
	
	private ProgressDialog pd;
	private VojoMapView vmap;
	private FrameLayout mapLayout;
	private EditText message;
	private String path;
	private String defaultCaption;
	private String defaultTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share_tracker);
		
		if (getIntent() != null) {
			// An absent extra leaves its field null; with a null path no route is drawn on the
			// map.
			path = getIntent().getStringExtra(EXTRA_SHARE_PATH);
			defaultTitle = getIntent().getStringExtra(EXTRA_SHARE_TITLE);
			defaultCaption = getIntent().getStringExtra(EXTRA_SHARE_CAPTION);
		}
		
		setupView();
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The map view has its own lifecycle methods, so the activity forwards resume, pause and
		// destroy to it.
		if(vmap!=null) vmap.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		if(vmap!=null) vmap.onPause();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(vmap!=null) vmap.onDestroy();
	}

	@Override
	protected void setupActionBar(ActionBar ab) {
		ab.setTitle(R.string.title_activity_share_stage);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The result is forwarded to the active Facebook session, which needs it to complete a
		// login or permission flow it started from this activity; errors there are printed and
		// ignored.
		boolean feedbackFacebookSession = true;
		if (feedbackFacebookSession && Session.getActiveSession() != null) {
			try{
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void setupView() {

		message = (EditText) findViewById(R.id.share_message);
		
		message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // The keyboard's send action runs the same flow as tapping done.
	            if (actionId == EditorInfo.IME_ACTION_SEND) {
	                clickOnDone(v);
	                handled = true;
	            }
	            return handled;
	        }
		});
		message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			// Remembers the original hint on first focus, clears it while the field is focused and
			// restores it on focus loss.
			CharSequence hint = null;
			@Override
			public void onFocusChange(View v,boolean hasFocus) {
				if(hasFocus){
					if(hint==null) hint = message.getHint();
					message.setHint("");
				}else if (hint != null) {
					message.setHint(hint);
				}
			}
		});
		
		setupMapView();
		
	}
	
	private void setupMapView(){
		vmap = new VojoMapView(this,  false);
		if(path!=null){
			BBPolyline poly = new BBPolyline(path);
			StageLayer sl = new StageLayer(this, poly);
			vmap.addLayer(sl);
			// The map is fitted to the route's bounds so the snapshot shows the whole path.
			vmap.setBoundingBox(poly.getBoundingBox());
		}
		// The map is disabled and neither centres on nor follows the user, so it stays on the
		// route until the snapshot is taken.
		vmap.setEnabled(false);
		vmap.setCenterUser(false); // Center this map
		vmap.setFollowUser(false); // Follow user when update location
		vmap.onResume(); //Force app in onRezume
		
		mapLayout = (FrameLayout) findViewById(R.id.share_view);
		mapLayout.addView(vmap, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	private void shareWithFacebook(String title, String message, String image){
		pd = VojoUIUtils.showWaitingDialog(this);
		// The intent's defaultCaption is passed as the caption and the typed text as the message;
		// pd is dismissed on both success and failure.
		FacebookSession.getInstance().shareOnFacebook(this
				, title
				, defaultCaption
				, message
				, image
				, new FacebookSession.FacebookShareListener() {
					@Override
					public void onShareFacebookSuccess() {
						VojoUIUtils.dismissWaitingDialog(pd);
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onShareFacebookFailure(int error, String cause) {
						// On failure the screen stays open, so the user can try again.
						VojoUIUtils.dismissWaitingDialog(pd);
					}
				});
	}
	
	// //////////////////////////////////////////////////////////////
	// Click events
	// //////////////////////////////////////////////////////////////

	public void clickOnDone(View v){
		// The bitmap takes the container's current size; Bitmap.createBitmap throws if the width
		// or height is zero, as it is before layout.
		Bitmap b = Bitmap.createBitmap(mapLayout.getWidth(), mapLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        mapLayout.draw(c);
        
		if (b == null) {
			shareWithFacebook(defaultTitle, message.getText().toString(), "");
		} else {
			UploadFileRequest request = new UploadFileRequest(this, b, new UploadFileRequest.UploadFileRequestListener() {
				
					@Override
					public void onfileUploadedSucces(String filename) {
						// VServer.staticFile turns the uploaded file name into the image URL that
						// is shared.
						shareWithFacebook(defaultTitle, message.getText().toString(), VServer.staticFile(filename));
					}
					
					@Override
					public void onfileUploadedError(int errorCode) {
						// An upload error shows the not-connected notice, and nothing is posted.
						VojoUIUtils.notConnected(ShareTrackerActivity.this);
					}
				});
			request.execute();
		}
	}
	
	// //////////////////////////////////////////////////////////////
	// Static methods
	// //////////////////////////////////////////////////////////////

	public static void openActivity(Activity activity, Stage stage, TrackSection ts, int requestCode){
		// For an activity that fails checkIfRegitered, nothing is opened.
		if(VojoApp.checkIfRegitered(activity)){
			
			String title = activity.getResources().getString(R.string.share_fb_stage_title, VojoApp.getUsername(), stage.name, VojoUtil.toKilometers(stage.distance));
			// ts.time is in milliseconds. For example, 5,580,000 ms gives 93 minutes, which
			// becomes hours 1 and minutes 33.
			long minutes = ts.time / 1000 / 60;
			long hours = minutes / 60;
			minutes %= 60;
			// The slope is shown as its vertical rising, or as the unknown string when the stage
			// has no slope.
			String text = activity.getResources().getString(R.string.share_fb_stage_default_description,hours,minutes,stage.slope==null? activity.getString(R.string.unknown) : Integer.toString(stage.slope.getVerticalRising()),ts.getKh());
			
			String path = null;
			// A stage without bbpolyline leaves path null, so no path extra is set and the map
			// shows no route.
			if(stage.bbpolyline != null){
				path = stage.bbpolyline.path;
			}
			
			openActivity(activity, title, text, path, requestCode);
		}
	}
	
	public static void openActivity(Activity activity, String title, String caption, String path, int requestCode){
		// The check is repeated here because this overload is public and can be called directly.
		if(VojoApp.checkIfRegitered(activity)){
			Intent i = new Intent(activity, ShareTrackerActivity.class);

			i.putExtra(EXTRA_SHARE_TITLE, title);
			i.putExtra(EXTRA_SHARE_CAPTION, caption);
			
			if(path!=null)
				i.putExtra(EXTRA_SHARE_PATH, path);
			
			// Started for a result so the caller receives RESULT_OK under its requestCode after a
			// successful share.
			activity.startActivityForResult(i, requestCode);
			
			activity.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
		}
	}
}
