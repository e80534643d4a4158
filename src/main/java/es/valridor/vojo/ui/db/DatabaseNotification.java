/*
 * Shows a full-screen prompt that downloads, checks and installs a new database file. openActivity
 * packs a Version's URL, size, version number and checksum into the intent, and onCreate reads
 * them back. clickOnDone starts a download task whose callbacks either install the file and save
 * the version, or offer a retry. The downloading flag is set before the task runs and cleared in
 * each callback. It makes back, cancel and done do nothing while a download is active, and a
 * non-cancelable prompt refuses back and cancel with a toast.
 */
package es.valridor.vojo.ui.db;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.db.DatabaseHelper;
import es.valridor.vojo.downloader.DownloaderTask;
import es.valridor.vojo.model.Version;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojoapp.R;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class DatabaseNotification extends Activity {
	/**
	 * Divisor that turns byte counts into megabytes; 1,572,864 bytes gives 1.5.
	 */
	private static final double BYTES_PER_MEGA = 1024.0 * 1024.0;	
	public static final String EXTRA_MB = "extra.mb";
	public static final String EXTRA_URL = "webUrl";	
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_USER_LONG = "extra.user_l";
	public static final String EXTRA_USER_STRING = "extra.user_s";
	public static final String EXTRA_CANCELABLE = "extra.cancel";

	private TextView percent;
	private String surl;
	private String mb;
	/**
	 * Expected checksum, compared with the md5 reported by the download.
	 */
	private String userString;
	/**
	 * Database version saved after a successful install; it defaults to 1 when the extra is
	 * missing.
	 */
	private long userLong;
	private boolean downloading = false;

	private boolean cancelable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash_refresh_data);
		surl = getIntent().getStringExtra(EXTRA_URL);
		mb = getIntent().getStringExtra(EXTRA_MB);
		userString = getIntent().getStringExtra(EXTRA_USER_STRING);
		userLong = getIntent().getLongExtra(EXTRA_USER_LONG, 1);
		setPopupTitle(getIntent().getStringExtra(EXTRA_TITLE));
		// Defaults to true, so only a launch that sets the extra to false blocks leaving the
		// prompt.
		cancelable = getIntent().getBooleanExtra(EXTRA_CANCELABLE, true);
		percent = (TextView) findViewById(R.id.feedback_footer);
		if (!TextUtils.isEmpty(mb)){
	    	percent.setText(getString(R.string.mb_with_param, mb));
		}
	}

	private void showDialogErrorForRetry(int message) {
		// Retry restarts the download with a fresh task; any other choice closes the activity.
		Dialog d = FeedbackDialog.error(this, message,
				R.string.btn_retry, new FeedbackDialog.FeedbackListenerAdapter() {
					@Override
					public void onClick(final FeedbackDialog d, boolean back, boolean ok) {
						if (ok) {
							startDownload();
						} else {
							finish();
						}
					}
				});
		//Exception showing dialog, let's finish the activity anyway
		if (d == null) {
			finish();
		}
	}
		

	@Override
	public void onBackPressed() {
		//Don't cancel downloads
		if (!downloading){
			// Non-cancelable prompts, set up when firstTime is true in openActivity, answer back
			// with a toast instead of closing.
			if (!cancelable){
				VojoUIUtils.toast(this, R.string.alert_first_download_not_cancelable);
			}else{
				super.onBackPressed();
			}
		}
	}

	private void setPopupTitle(String text) {
		TextView v = (TextView) findViewById(R.id.feedback_title);
		v.setText(text == null? "": text);
	}

	public void clickOnCancel(View v) {
		if (!downloading){
			if (!cancelable){
				VojoUIUtils.toast(this, R.string.alert_first_download_not_cancelable);
			}else{
				finish();
			}
		}
	}
	
	public void clickOnDone(View v) {
		if (!downloading){
			startDownload();
		}
	}
	
	private void startDownload() {
		DownloaderTask dt = new DownloaderTask(this, "tmpdbversion") {

			@Override
			public void downloadSucceeded(String target, String md5, String crc, String wantedMd5) {
				DatabaseNotification.this.downloading = false;
				// A null target is handled as a failure, which then skips the file deletion.
				if (target == null){
					downloadFailed(target);
				}else{
					// The file is installed only if the computed md5 equals the expected one; a
					// null md5 counts as a mismatch.
					if ((md5 != null) && (md5.equals(userString))){  
						try {
							DatabaseHelper myDbHelper = new DatabaseHelper(DatabaseNotification.this);
							if (myDbHelper.rewriteDatabase(target)){
								// The version is saved only after rewriteDatabase reports success,
								// so a failed install leaves the stored version unchanged.
								VojoPrefs.saveVersion(DatabaseNotification.this, userLong);
								//Success!
								FeedbackDialog.ok(DatabaseNotification.this, R.string.new_database_download_ok, 
										R.string.btn_continue, new FeedbackDialog.FeedbackListenerAdapter(){
									@Override
									public void onClick(FeedbackDialog d,boolean back, boolean ok) {
										finish();
									}
								}); 
							}else{
								showDialogErrorForRetry(R.string.new_database_installation_failed);
							}
						} catch (Exception e) {
							Crashlytics.logException(e);
							showDialogErrorForRetry(R.string.new_database_download_failed);
						}
					}else{								
						showDialogErrorForRetry(R.string.new_database_download_bad_md5);
					}
					// The temporary file is removed after every outcome of the checks above,
					// including a successful install.
					deleteFile(target);
				}
			}
			@Override
			public void downloadFailed(String target) {
				DatabaseNotification.this.downloading = false;
				showDialogErrorForRetry(R.string.new_database_download_failed);
				if (target!= null){
					deleteFile(target);
				}
			}
			@Override
			public void downloadProgress(long bytes, long total) {
				updatePercent(bytes / BYTES_PER_MEGA, total/ BYTES_PER_MEGA);
			}
			@Override
			public void downloadCancelled(String target){
				DatabaseNotification.this.downloading = false;
				showDialogErrorForRetry(R.string.new_database_download_cancelled);
				deleteFile(target);
			}

			private void deleteFile(String target) {
				File f = new File(target);
				// Deletion is tried only when the file is writable, and the result of delete is
				// ignored.
				if (f.canWrite()){
					f.delete(); 
				}
				
			}
		};
		// Set before execute, so back, cancel and done are blocked from the moment the task
		// starts.
		downloading = true;
		dt.execute(surl);
	}

    private void updatePercent(double a, double b){
    	percent.setText(getString(R.string.feedback_downloading_route_subtitle, VojoUtil.toOneDecimal(a), VojoUtil.toOneDecimal(b)));
    }
    
    public static void openActivity(Activity c, Version v, boolean firstTime){
		Intent intent = new Intent(c, DatabaseNotification.class);
		intent.putExtra(DatabaseNotification.EXTRA_TITLE, c.getString(R.string.feedback_new_database_title));
		// Example: a size of 5,242,880 bytes gives 5.0 megabytes before formatting to one decimal.
		intent.putExtra(DatabaseNotification.EXTRA_MB, VojoUtil.toOneDecimal((double)v.size/(double)DatabaseNotification.BYTES_PER_MEGA));
		intent.putExtra(DatabaseNotification.EXTRA_URL, v.db); 
		intent.putExtra(DatabaseNotification.EXTRA_USER_LONG, v.version);
		intent.putExtra(DatabaseNotification.EXTRA_USER_STRING, v.md5);
		// The first download cannot be cancelled.
		intent.putExtra(DatabaseNotification.EXTRA_CANCELABLE, !firstTime);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		c.startActivity(intent);
		c.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
    }
    
}
