/*
 * Base type for request outcomes; each subclass sets errorCode to a server or HTTP code.
 */
package es.valridor.lib.network.rest;

public class AbstractResult {
	
	/**
	 * Error code
	 */
	public int errorCode;
	
}
