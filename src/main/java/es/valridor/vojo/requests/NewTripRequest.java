/*
 * Creates a trip on the server from the stages stored locally under a trip id, then marks those
 * stages as synced. doFillParams reads the stage list, takes trip, way and name from the first
 * row, builds one stages entry per row and sums their distances. The sync state changes only after
 * the server confirms, so a failed call leaves it as it was.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.TripStage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NewTripRequest extends VojoRegisteredRequest {

	private String trip;
	
	public NewTripRequest(final Context c, final String trip) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.POST, "/users/" + VojoPrefs.getUserId(c) + "/trip");
		this.trip = trip;
	}
	
	@Override
	protected void doFillParams(final JSONObject params) throws JSONException {
		super.doFillParams(params);
		
		List<TripStage> trips = TripStage.listByTripId(this.trip);
		
		int i = 0;
		JSONArray jarray = null;
		long distance = 0L;
		for (TripStage ts : trips) {
			// The first row supplies the trip-level fields and creates the array; later rows only
			// add entries.
			if (i == 0) {
				params.put("trip", ts.tripId);
				params.put("way",  ts.wayId);
				params.put("name", ts.wayName);
				jarray = new JSONArray();
			}
			JSONObject jobj = new JSONObject();
			jobj.put("id",       ts.stageId);
			jobj.put("name",     ts.stageName);
			jobj.put("distance", ts.stageDistance);
			jobj.put("status",   0);
			
			// For stages of 1200 and 800, distance ends up as 2000. With no stages, distance 0 is
			// sent and trip, way, name and stages are all left out.
			distance += ts.stageDistance;
			
			jarray.put(jobj);
			i++;
		}
		params.put("distance", distance);
		if (jarray != null) {
			params.put("stages", jarray);
		}
	}

	@Override
	protected final void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			// Update the sync state of the trip's stages in the DB
			TripStage.updateSyncByTripId(TripStage.SYNC_DONE, this.trip);
			
			onTripRequest(trip);
		} else {
			onFailedTripRequest(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedTripRequest(null);
	}
	
	
	protected abstract void onTripRequest(String trip);
	
	protected abstract void onFailedTripRequest(RequestResult result);
}
