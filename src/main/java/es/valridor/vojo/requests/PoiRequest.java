/*
 * Fetches one point of interest and its promotions, then reports the result through two abstract
 * callbacks. Either constructor fixes the URL from the id passed through to24. The constructor
 * that takes a PointOfInterest sends that object's lastUpdate and asks for promos; the one that
 * takes an id sends lastUpdate 0 and promos false. onSuccessfulRequest merges the reply into the
 * held POI, refreshes its promo ids and passes the POI and the new promos to onPoiRequest.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.json.TJSON;
import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Promo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PoiRequest extends VojoAsyncRequest {
	private PointOfInterest poi;
	private String poiId;
	/**
	 * Stays 0 when built from an id, so the request then carries lastUpdate 0.
	 */
	private long lastUpdate=0;
	private String userId;
	/**
	 * Public so callers can change them before the params are filled; detail is sent only when
	 * true.
	 */
	public boolean detail=false,promos=true;

	public PoiRequest(Context c,PointOfInterest poi) {
		super(c, FastAsyncRequest.HttpMethod.GET,"/poi/"+to24(poi.id));
		this.poi = poi;
		lastUpdate = poi.lastUpdate;
		userId = VojoPrefs.getUserId(c);
	}
	
	public PoiRequest(Context c,String poiId){
		super(c, FastAsyncRequest.HttpMethod.GET,"/poi/"+to24(poiId));
		this.poiId = to24(poiId);
		userId = VojoPrefs.getUserId(c);
		// Without a POI object, the POI is reported only if the reply carries POI data.
		promos = false;
	}

	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		params.put("userId", userId);
		params.put("lastUpdate", lastUpdate);
		params.put("promos", promos);
		if (detail){
			params.put("detail", true);
		}
	}

	protected abstract void onPoiRequest(PointOfInterest poi,List<Promo> newPromos);
	
	protected abstract void onFailedPoiRequest(RequestResult result);

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		// optInt defaults to 1, so a reply with no "error" key counts as a failure.
		if (result.result != null
				&& result.result.optInt("error", 1) == 0) {
			JSONObject jserverData = result.result.optJSONObject("serverData");
			JSONObject jpoiData = result.result.optJSONObject("poi");
			JSONArray jnewPromos = result.result.optJSONArray("newPromos");
			JSONArray jpromosIds = result.result.optJSONArray("promos");
			// Starting from promos means a request built from a POI object always hands back that
			// POI, while one built from an id does so only if the block below runs.
			boolean poiFound = promos;
			if (poi ==null){
				poi = new PointOfInterest(poiId);
			}
			// Blocks with one key or fewer are ignored.
			if (jserverData != null && jserverData.length()>1){
				poi.updateServerInfo(jserverData);
			}
			if (jpoiData != null && jpoiData.length()>1){
				long lastUpdate = 0;
				// Only the POI-object form takes the server's lastUpdate; the id form stores 0.
				if (promos){
					lastUpdate = result.result.optLong("lastUpdate", 0); 
				}
				poi.updateData(jpoiData,lastUpdate);
				poiFound = true;
			}
			List<Promo> newPromos = Promo.getList(c, jnewPromos);
			List<String> promosIds = TJSON.toStringList(jpromosIds);
			// Runs before poi may be nulled, so promo ids are refreshed even when the POI itself
			// is reported as not found.
			Promo.updatePromosForPoi(poi.id, promosIds);
			if(!poiFound){
				poi = null;
			}
			onPoiRequest(poi, newPromos);
		} else {
			onFailedPoiRequest(result);
		}
	}
	
	@Override
	protected void onHTTPError(int errorCode) {
		// Null tells the callback there was no server reply to inspect.
		onFailedPoiRequest(null);
	}

	
}
