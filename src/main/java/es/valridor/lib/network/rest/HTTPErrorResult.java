/*
 * Result of a non-200 status or a failed request, carrying that code.
 */
package es.valridor.lib.network.rest;

public class HTTPErrorResult extends AbstractResult {
	
	public static final int NO_CONNECTION = -100;
	
	HTTPErrorResult(int error) {
		this.errorCode = error;
	}
	
}
