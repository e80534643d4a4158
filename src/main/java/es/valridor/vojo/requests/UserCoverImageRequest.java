package es.valridor.vojo.requests;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.model.Media;
import es.valridor.vojo.ui.login.FacebookSession;

import org.json.JSONObject;

/**
 * Gets a user's cover image in two steps. The server is first asked for the user's Facebook id
 * ("fbid"). A Graph request then asks Facebook for that id's "cover" field, trying an offline
 * login when no session is active. The cover's "source" URL is wrapped in a Media and passed to
 * onSuccess; every failure path ends in onFailed.
 */
public abstract class UserCoverImageRequest extends VojoAsyncRequest {
	

	/**
	 * Takes an Activity because the offline login below needs one; the stored context is cast back
	 * to it.
	 */
	public UserCoverImageRequest(Activity c,String userId) {
		super(c, FastAsyncRequest.HttpMethod.GET,"/users/"+userId+"/cover");
	}
	
	protected abstract void onFailed(RequestResult result);
	protected abstract void onSuccess(final Media m);

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			String fbid = result.result.optString("fbid");
			if (fbid!=null){
				if (Session.getActiveSession()==null){
					FacebookSession.getInstance().attemptOfflineLogin((Activity)c);
				}
				// Rechecked because the offline login attempt may or may not have opened a
				// session.
				if (Session.getActiveSession()!=null){
					Bundle params = new Bundle();
					params.putString("fields", "cover");
					Request request = new Request(Session.getActiveSession(),
							fbid, params, null,
							new Request.Callback() {
								// Runs asynchronously after this method returns, so onSuccess or
								// onFailed come later from Facebook's callback.
								public void onCompleted(Response response) {
									GraphObject g = response.getGraphObject();
									if (g!=null){
										Object o = g.getProperty("cover");
										if (o!=null&&o instanceof JSONObject){
											// A cover with no "source" yields a Media built from
											// an empty string.
											Media m = new Media(((JSONObject)o).optString("source", ""));
											onSuccess(m);
										}else{
											// Null means the failure came from Facebook, not from
											// the server reply.
											onFailed(null);
										}
									}else{
										onFailed(null);
									}
								}
							});
					Request.executeBatchAsync(request);
				}else{
					// No session even after the login attempt, so the server reply is reported as
					// the failure.
					onFailed(result);
				}
			}else{
				onFailed(result);
			}
		} else {
			onFailed(result);
		}

	}
	
	@Override
	protected void onHTTPError(int errorCode) {
		onFailed(null);
	}
}
