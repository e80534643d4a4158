/*
 * Abstract incremental GET of the stored user's messages. It sends the last saved update marker
 * and parses the reply's messages into Message objects. When the reply carries a positive
 * lastUpdate, that value is saved, so the next call sends it. Failures reach
 * onFailedGetMessagesRequest with the result, or null on HTTP errors.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessagesListRequest extends VojoRegisteredRequest {
	
	public MessagesListRequest(Context c) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.GET, "/messages/get/" + VojoPrefs.getUserId(c));
	}

	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		// The marker is read from VojoPrefs and written back by onSuccessfulRequest.
		params.put("lastUpdate", VojoPrefs.readLastMessageUpdate(c));
	}

	@Override
	protected final void onSuccessfulRequest(RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			JSONArray messages = result.result.optJSONArray("messages");
			List<Message> rMessages = new ArrayList<Message>();
			// An entry that throws JSONException is logged and skipped.
			for (int i = 0; i < messages.length(); ++i) {
				try {
					JSONObject m = messages.getJSONObject(i);
					Message mess = new Message(m);
					rMessages.add(mess);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// -1 stands for an absent value; zero or negative values leave the saved marker
			// unchanged, and it is saved before the subclass callback runs.
			long lastUpdate = result.result.optLong("lastUpdate", -1);
			if (lastUpdate > 0)
				VojoPrefs.saveLastMessageUpdate(c, lastUpdate);
			onSuccessfulGetMessagesRequest(rMessages);
		} else {
			onFailedGetMessagesRequest(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailedGetMessagesRequest(null);
	}

	public abstract void onSuccessfulGetMessagesRequest(List<Message> messages);
	public abstract void onFailedGetMessagesRequest(RequestResult result);
}
