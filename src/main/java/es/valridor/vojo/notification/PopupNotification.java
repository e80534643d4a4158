/*
 * Shows a full-screen popup built from a notification payload. newIntent maps a bundle onto this
 * activity's extras, and onCreate reads them back to fill an optional web page, a message and a
 * title. The window is set to show over the lock screen, turn the screen on and keep it on. The
 * web view hands "market" links to another app and hides the progress bar once a page finishes.
 * The continue button opens an optional follow-up URL in another app and then closes the popup.
 */
package es.valridor.vojo.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.valridor.vojoapp.R;

/**
 * Show popup notification
 */
@SuppressLint("SetJavaScriptEnabled")
public class PopupNotification extends Activity {

	/**
	 * Progress indicator for the web page; it is hidden at once when there is no URL, or when
	 * onPageFinished fires.
	 */
	private ProgressBar pd;
	/**
	 * Extra keys for the message, title and page URL, which onCreate reads; the continue URL key
	 * is read only when the continue button is clicked.
	 */
	public static final String EXTRA_MESSAGE = "msg";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE_ID = "messageId";
	public static final String EXTRA_URL = "webUrl";
	public static final String EXTRA_URL_CONTINUE = "contUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws; the flags that
		// follow let the popup show above the lock screen and switch the screen on.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.notification_popup);
		// pd must be assigned before setPopupUrl runs, because that method hides it or leaves it
		// showing.
		pd = (ProgressBar) findViewById(R.id.popup_progress);

		// The URL goes first because it also decides whether pd stays visible; a null or empty
		// extra hides both the web view and pd.
		setPopupUrl(getIntent().getStringExtra(EXTRA_URL));
		setText(getIntent().getStringExtra(EXTRA_MESSAGE));
		setPopupTitle(getIntent().getStringExtra(EXTRA_TITLE));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setText(String text) {
		TextView v = (TextView) findViewById(R.id.popup_message);
		// A null or empty message hides the view, so it takes no space; null is still turned into
		// an empty string for setText.
		v.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		v.setText(null == text ? "" : text);
	}

	private void setPopupTitle(String text) {
		TextView v = (TextView) findViewById(R.id.popup_title);
		// The title is always shown; newIntent already replaces a missing title with "VOJO".
		v.setText(null == text ? "" : text);
	}

	private void setPopupUrl(String url) {
		WebView v = (WebView) findViewById(R.id.popup_web);
		if (TextUtils.isEmpty(url)) {
			v.setVisibility(View.GONE);
			pd.clearAnimation();
			pd.setVisibility(View.GONE);
		} else {
			v.setVisibility(null == url ? View.GONE : View.VISIBLE);
			v.getSettings().setJavaScriptEnabled(true);
			v.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean stopLoading = false;
					final String GOOGLE_MARKET = "market";
					if (Uri.parse(url).getScheme().equals(GOOGLE_MARKET))
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							Activity host = (Activity) view.getContext();
							host.startActivity(intent);
							stopLoading = true;
						}
						catch (ActivityNotFoundException e)
						{
							// Google Play app is not installed, open the store web page instead
							Uri uri = Uri.parse(url);
							view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
						}
					}
					return stopLoading;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// pd becomes INVISIBLE here, so it keeps its layout space, unlike the GONE
					// used when there is no URL.
					pd.clearAnimation();
					pd.setVisibility(View.INVISIBLE);
				}
			});
			if (null != url)
				v.loadUrl(fixUrl(url));
		}
	}

	private String fixUrl(String url) {
		if (null == url)
			return null;
		if (!(url.startsWith("http://") || url.startsWith("https://")))
			return "http://" + url;
		return url;
	}

	/**
	 * Opens the continue URL, when the extra is set and non-empty, through ACTION_VIEW, then
	 * closes the popup; with no URL it only closes.
	 */
	public void clickOnContinue(View v) {
		String continueURL = getIntent().getStringExtra(EXTRA_URL_CONTINUE);
		if (null != continueURL && !continueURL.equals("")) {
			continueURL = fixUrl(continueURL);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(continueURL));
			this.startActivity(i);
			this.finish();
		}
		else
			this.finish();
	}
	
	/**
	 * Maps the payload keys alert, title, url and continue onto the extras; a missing message id
	 * falls back to "0000" and a missing title to "VOJO".
	 */
	public static Intent newIntent(Context c, Bundle bundle){
		String msg = bundle.getString("alert");
		String title = bundle.getString("title");
		String webUrl = bundle.getString("url");
		String contUrl = bundle.getString("continue");
		String msgId = "0000";
		// Any Throwable while reading the id leaves msgId at its default.
		try {
			msgId = bundle.getString("messageId");
		} catch (Throwable e) {
		}
		// getString returns null for an absent key, so the default has to be applied again here.
		if (msgId == null)
			msgId = "0000";
		if (title == null)
			title = "VOJO";
		Intent intent = new Intent(c, PopupNotification.class);
		intent.putExtra(PopupNotification.EXTRA_MESSAGE, msg);
		// The message id is stored under the literal key "msgId".
		intent.putExtra("msgId", msgId);
		intent.putExtra(PopupNotification.EXTRA_URL, webUrl);
		intent.putExtra(PopupNotification.EXTRA_TITLE, title);
		intent.putExtra(PopupNotification.EXTRA_URL_CONTINUE, contUrl);

		return intent;
	}
}
