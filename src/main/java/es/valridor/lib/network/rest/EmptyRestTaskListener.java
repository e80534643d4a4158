/*
 * No-op IRestTaskListener; subclass it and override only the callbacks that are needed.
 */
package es.valridor.lib.network.rest;

import org.json.JSONObject;

public class EmptyRestTaskListener implements IRestTaskListener {
	
	@Override
	public void onPreExecute() {}

	@Override
	public void onProgressUpdate(Integer... values) {}

	@Override
	public void onCancelled() {}

	@Override
	public void onPostExecute(int actionCode, JSONObject result) {
		
	}

	
}
