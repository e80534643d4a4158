/*
 * Downloads the current user's promotions changed since the last stored sync mark, then hands the
 * parsed list to onSuccessfulPromosRefresh. The server's new "lastUpdate" is saved before the
 * callback runs, so the next request asks only for later changes.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Promo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PromoListRequest extends VojoAsyncRequest {

	/**
	 * The user id is read from preferences when the object is built; the declared
	 * NoUserIdException is the only failure this constructor lists.
	 */
	public PromoListRequest(Context c) throws NoUserIdException{
		super(c, FastAsyncRequest.HttpMethod.GET,"/users/"+VojoPrefs.getUserId(c)+"/promos");
	}
	
	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		params.put("lastUpdate", VojoPrefs.readLastPromoUpdate(c));
	}

	protected abstract void onSuccessfulPromosRefresh(List<Promo> promos);
	protected abstract void onFailedPromosRefresh(RequestResult result);

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null
				&& result.result.optInt("error", 1) == 0) {
			JSONArray array = result.result.optJSONArray("promos");
			List<Promo> promos = Promo.getList(c, array);
			String lastUpdate = result.result.optString("lastUpdate", null);
			// A reply without "lastUpdate" leaves the stored mark unchanged, so the next refresh
			// repeats the same window.
			if (lastUpdate != null){
				VojoPrefs.saveLastPromoUpdate(c, lastUpdate);
			}
			onSuccessfulPromosRefresh(promos);
		} else {
			onFailedPromosRefresh(result);
		}
	}
	
	@Override
	protected void onHTTPError(int errorCode) {
		onFailedPromosRefresh(null);
	}

}
