/*
 * Abstract GET of /messages/geo/list for a given set of message ids. Each reply entry that yields
 * a Message is collected, and the list goes to onSuccessfulLocationMessagesRequest. A non-zero
 * error, a missing body or an HTTP error goes to onFailedLocationMessagesRequest, with the result
 * or null.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LocationMessagesRequest extends VojoAsyncRequest {

	private String[] messages;
	
	/**
	 * @param messages array of message ids
	 */
	public LocationMessagesRequest(Context c, String[] messages) {
		super(c, FastAsyncRequest.HttpMethod.GET, "/messages/geo/list");
		this.messages = messages;
	}

	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		// The id array is placed under the messages key as passed to the constructor.
		params.put("messages", messages);
	}

	@Override
	protected final void onSuccessfulRequest(RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			JSONArray messages = result.result.optJSONArray("messages");
			List<Message> rMessages = new ArrayList<Message>();
			// An entry that throws JSONException is logged and skipped, so the list can be shorter
			// than the reply.
			for (int i = 0; i < messages.length(); ++i) {
				try {
					JSONObject m = messages.getJSONObject(i);
					Message mess = new Message(m);
					rMessages.add(mess);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			onSuccessfulLocationMessagesRequest(rMessages);
		} else {
			onFailedLocationMessagesRequest(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedLocationMessagesRequest(null);
	}

	public abstract void onFailedLocationMessagesRequest(RequestResult result);
	public abstract void onSuccessfulLocationMessagesRequest(List<Message> messages);

}
