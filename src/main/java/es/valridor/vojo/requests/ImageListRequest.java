/*
 * Abstract paged GET of a user's image list. setSkip sets the offset sent as skip. A reply with
 * error 0 becomes an array of image strings plus the lastElement value, which go to onSuccess with
 * the user id.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ImageListRequest extends VojoRegisteredRequest {

	/**
	 * skip starts at 0, so the first page is requested unless setSkip is called before execute.
	 */
	private long skip;
	private String userId;
	
	public ImageListRequest(Context c, String userId) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.GET, "/users/" + userId + "/images");
		this.userId = userId;
	}

	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		// The parent's parameters are kept and skip is added to them.
		super.doFillParams(params);
		params.put("skip", skip);
	}

	@Override
	protected final void onSuccessfulRequest(RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			
			// images stays null when the reply has no images array, so onSuccess must accept null
			// as well as an array.
			String[] images = null;
			long last = 0;
			
			JSONArray imagesJSON = result.result.optJSONArray("images");
			if (imagesJSON != null) {
				images = new String[imagesJSON.length()];
				for (int i = 0; i < imagesJSON.length(); i++)
					images[i] = imagesJSON.optString(i);
			}
							
			// lastElement defaults to 0 when absent.
			last = result.result.optLong("lastElement", 0);
			
			onSuccess(userId, images, last);
		} else {
			onFailed(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailed(null);
	}

	protected abstract void onSuccess(String userId, String[] images, long last);
	protected abstract void onFailed(RequestResult result);
	
	/**
	 * set next page to request
	 */
	public void setSkip(long skip) {
		this.skip = skip;		
	}
}
