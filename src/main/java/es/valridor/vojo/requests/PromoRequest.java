/*
 * Refreshes a single promotion from the server and persists it. The reply's "promo" object is
 * parsed into a temporary Promo, merged into the instance passed to the constructor and saved, and
 * that same instance goes to onPromoRequest.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Promo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PromoRequest extends VojoAsyncRequest {
	private Promo promo;

	public PromoRequest(Context c, Promo p) {
		// Both the POI id and the promo id come from the given Promo, so they must be set before
		// construction.
		super(c, FastAsyncRequest.HttpMethod.GET, "/poi/"+p.poiId+"/promo/"+p.id);
		this.promo = p;
	}

	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		// Read when the params are filled, not at construction, so it uses whatever user id is
		// stored at that moment.
		String userId = VojoPrefs.getUserId(c);
		params.put("u",userId);
	}

	protected abstract void onPromoRequest(Promo promo);
	protected abstract void onFailedRequest(RequestResult result);

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null
				&& result.result.optInt("error", 1) == 0) {
			JSONObject jpromo = result.result.optJSONObject("promo");
			Promo p = new Promo(jpromo);
			// The caller's object is updated in place rather than replaced, so references it
			// already holds see the new data.
			promo.update(p);
			promo.save(c);
			onPromoRequest(promo);
		} else {
			onFailedRequest(result);
		}

	}
	
	@Override
	protected void onHTTPError(int errorCode) {
		onFailedRequest(null);
	}
}
