/*
 * Requests the points of interest inside a bounding box, optionally limited to one category, and
 * builds light PointOfInterest objects from the reply. doFillParams sends the four box edges, the
 * category when set, and a lastUpdate value from the database helper. Each pois entry fills only
 * id, location, category and name. The list then goes to onPoiRequest, while a nonzero error or an
 * HTTP error goes to onFailedPoiRequest.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.json.TJSON;
import es.valridor.lib.location.TBoundingBox;
import es.valridor.lib.location.TLocation;
import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.db.DatabaseHelper;
import es.valridor.vojo.model.PointOfInterest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PoiListWithin extends VojoAsyncRequest {

	private TBoundingBox bb;
	private String category;

	public PoiListWithin(final Context c, final TBoundingBox bb, final String categoryId) {
		super(c, FastAsyncRequest.HttpMethod.GET, "/poi/within");

		this.bb = bb;
		this.category = categoryId;
	}

	@Override
	protected void doFillParams(final JSONObject params) throws JSONException {
		params.put("maxlat", this.bb.maxlat);
		params.put("maxlng", this.bb.maxlng);
		params.put("minlat", this.bb.minlat);
		params.put("minlng", this.bb.minlng);

		// A null category leaves the key out, so no category filter is sent.
		if (this.category != null) {
			params.put("category", this.category);
		}

		// DatabaseHelper's date is divided by 1000 before being sent as lastUpdate.
		long lastUpdate = Math.round(DatabaseHelper.getDate() / 1000L);
		params.put("lastUpdate", lastUpdate);
	}

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			final List<PointOfInterest> pois = new ArrayList<PointOfInterest>();
			for (final JSONObject jobj : TJSON.toList(result.result.optJSONArray("pois"))) {
				final PointOfInterest poi = new PointOfInterest(jobj.optString("_id"));
				// Missing lat or lng make optDouble return NaN, and a missing category makes
				// optInt return 0.
				poi.location = TLocation.newLocation(jobj.optDouble("lat"), jobj.optDouble("lng"));
				poi.categoryId = jobj.optInt("category");

				poi.name = jobj.optString("name");

				pois.add(poi);
			}
			onPoiRequest(pois);
		} else {
			onFailedPoiRequest(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedPoiRequest(null);
	}

	protected abstract void onPoiRequest(List<PointOfInterest> pois);

	protected abstract void onFailedPoiRequest(RequestResult result);
}
