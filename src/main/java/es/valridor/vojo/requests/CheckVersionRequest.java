/*
 * Abstract GET of /db/version that turns a reply with error 0 into a Version and hands it to the
 * subclass through onSuccessfulCheckVersionRequest.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.TLog;
import es.valridor.vojo.model.Version;

public abstract class CheckVersionRequest extends VojoAsyncRequest {

	private static final String TAG = CheckVersionRequest.class.getName();

	public CheckVersionRequest(Context c) {
		super(c, FastAsyncRequest.HttpMethod.GET, "/db/version");
	}

	@Override
	protected void onSuccessfulRequest(RequestResult result) {
		// A null result, a missing body or any error value other than 0 (an absent key counts as
		// 1) is only logged; HTTP errors are ignored.
		if (result != null && result.result != null && result.result.optInt("error", 1) == 0) {
			Version v = new Version(c, result.result);
			onSuccessfulCheckVersionRequest(v);
		} else {
			TLog.e(TAG, String.valueOf(result));
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		
	}

	protected abstract void onSuccessfulCheckVersionRequest(Version v);

	protected void onFailedCheckVersionRequest(RequestResult result) {
		
	}

}
