/*
 * Lists the images of a point of interest by id, turning each entry of the reply's images array
 * into a Media.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.model.Media;

import org.json.JSONArray;

public abstract class PoiImageListRequest extends VojoAsyncRequest {

	public PoiImageListRequest(final Context c, final String poiId) {
		super(c, FastAsyncRequest.HttpMethod.GET, "/poi/" + to24(poiId) + "/images");
	}

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			// A reply without an images array gives onSuccess null, while an empty array gives a
			// zero-length list, so callers see both cases.
			Media[] list = null;
			JSONArray array = result.result.optJSONArray("images");
			if (array != null) {
				list = new Media[array.length()];
				// Entries keep their positions, so list[i] matches images[i].
				for (int i=0; i<array.length(); i++) {
					Media m = new Media(array.optJSONObject(i));
					list[i] = m;
				}
			}
			onSuccess(list);
		} else {
			onFailed(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailed(null);
	}

	protected abstract void onSuccess(Media[] images);

	protected abstract void onFailed(RequestResult result);
}
