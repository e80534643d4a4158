/*
 * Outcome of a 200 response: the parsed JSON body plus its error field.
 */
package es.valridor.lib.network.rest;

import org.json.JSONObject;

public class RequestResult extends AbstractResult {
	
	/**
	 * Code used when the JSON body has no error field.
	 */
	public static final int NO_ERROR_CODE = -10;
	
	RequestResult(int error, JSONObject result) {
		this.errorCode = error;
		this.result = result;
	}
	
	/**
	 * Result of the rest call
	 */
	public JSONObject result;
}
