/*
 * Callbacks for the stages of a REST task, ending with an action code and a JSON result.
 */
package es.valridor.lib.network.rest;

import org.json.JSONObject;

public interface IRestTaskListener {
	
	void onPreExecute();
	
	void onProgressUpdate(Integer... values);
	
	void onCancelled();
	
	void onPostExecute(int actionCode, JSONObject result);
	
}
