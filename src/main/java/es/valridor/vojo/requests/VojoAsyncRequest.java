/*
 * Base class for the app's REST requests. It supplies the server root, URI, HTTP method and the
 * shared "v", "l" and "demo" parameters. It can show a waiting dialog that stays up at least 450
 * ms. Every outcome is routed to exactly one of two abstract callbacks, onHTTPError or
 * onSuccessfulRequest. The onAfterRequest hook then runs, and the dialog is dismissed.
 */
package es.valridor.vojo.requests;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import es.valridor.lib.network.rest.AbstractResult;
import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.HTTPErrorResult;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.TLog;
import es.valridor.vojo.VServer;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VojoAsyncRequest extends FastAsyncRequest {
	private static final String TAG = VojoAsyncRequest.class.getSimpleName();
	
	private ProgressDialog pd;
	private String uri;
	
	private FastAsyncRequest.HttpMethod method;
	/**
	 * Zero means no dialog was shown, so doInBackground adds no minimum delay; execute(true) sets
	 * it to the moment the dialog appears.
	 */
	public long startTime = 0;
	
	public VojoAsyncRequest(Context c, HttpMethod method, String uri) {
		super(c);		
		this.uri = uri;
		this.method = method;
	}
	
	public void execute() {
		execute(true);
	}
	
	public void execute(boolean showProgress) {				
		// The request is started before the dialog is shown; startTime is set only on the dialog
		// path.
		super.execute();
		if (showProgress) {
			this.pd = VojoUIUtils.showWaitingDialog(c);
			startTime = System.currentTimeMillis();
		}
	}

	@Override
	protected AbstractResult doInBackground(String... params) {
		AbstractResult ret = super.doInBackground(params);
		// keep the waiting dialog visible for a minimum time
		if (startTime > 0) {
			// Example: a response after 200 ms sleeps another 250 ms, so the dialog is visible 450
			// ms in total. If interrupted, the result is still returned.
			long t = System.currentTimeMillis() - startTime;
			if (t < 450L) {
				try {
					Thread.sleep(450L - t);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	@Override
	protected String getClientID() {
		return "YOUR_CLIENT_ID";
	}

	@Override
	protected String getHash() {
		return "YOUR_CLIENT_HASH";
	}

	@Override
	protected String getBaseUrl() {
		return VServer.getUrlRoot();
	}

	@Override
	protected String getUri() {		
		return this.uri;
	}

	@Override
	protected HttpMethod getHttpMethod() {
		return this.method;
	}
	
	@Override
	protected final void doPreFillParams(JSONObject params) throws JSONException {
		super.doPreFillParams(params);
		final String packageName = c.getPackageName();
        try {
            // The version code is sent as "v" only when the package lookup succeeds; otherwise the
            // parameter is simply omitted.
            final int versionCode = c.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            params.put("v", versionCode);
        } catch (final PackageManager.NameNotFoundException e) {
        }
		// "l" carries the language of the default locale, not of the app's resources.
		String lang = Locale.getDefault().getLanguage();		
		params.put("l", lang);
		if (VojoPrefs.isDebug()) {
			params.put("demo", "1");
		}
	}

	protected abstract void onHTTPError(int error);

	protected abstract void onSuccessfulRequest(RequestResult result);

	@Override
	protected final void onFinally(AbstractResult _result) {
		
		try {
			// A null result, an unknown result class and any Throwable from a callback are all
			// reported as NO_CONNECTION. The finally block runs finishRequest even after the
			// return in the catch.
			if (_result == null) {
				TLog.v(TAG, "result == null. HTTPErrorResult.NO_CONNECTION");
				onHTTPError(HTTPErrorResult.NO_CONNECTION);
			} else if (_result instanceof HTTPErrorResult) {
				TLog.v(TAG, "HTTPErrorResult "+_result.errorCode);
				onHTTPError(_result.errorCode);
			} else if (_result instanceof RequestResult) {
				RequestResult res = (RequestResult) _result;
				TLog.v(TAG, "RequestResult "+res.result);
				onSuccessfulRequest(res);
			} else {
				TLog.w(TAG,
						"UNKNOWN Result for class " + _result.getClass().getName());
				onHTTPError(HTTPErrorResult.NO_CONNECTION);
			}
		} catch (Throwable e) {
			TLog.e(TAG, "Exception on request handling", e);
			onHTTPError(HTTPErrorResult.NO_CONNECTION);
			return;
		} finally {
			finishRequest();
		}
	}

	private void finishRequest() {
		try {
			// An exception from onAfterRequest is only logged, and the dialog is still dismissed.
			// Clearing uri means getUri returns null from then on.
			onAfterRequest();
		} catch (Throwable e) {
			TLog.e(TAG, "Error on method onAfterRequet " + this.getClass().getSimpleName());
		} finally {
			VojoUIUtils.dismissWaitingDialog(pd);
			pd = null;
			uri = null;
		}
	}
	
	protected void onAfterRequest() {
		
	}
	
	/**
	 * Example: "1a" becomes 22 zeros followed by "1a". Strings of 24 or more characters come back
	 * unchanged.
	 */
	public static String to24(String _id) {
		// left-pads an ID with zeros up to 24 characters
		while (_id.length() < 24) {
			_id = "0" + _id;
		}
		return _id;
	}
}
