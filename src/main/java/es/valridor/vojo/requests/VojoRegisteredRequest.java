/*
 * Requests built on this class cannot be constructed without a registered user; the constructor
 * throws NoUserIdException instead.
 */
package es.valridor.vojo.requests;

import android.content.Context;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.vojoapp.VojoApp;

public abstract class VojoRegisteredRequest extends VojoAsyncRequest {	

	public VojoRegisteredRequest(Context c, FastAsyncRequest.HttpMethod method, String uri) throws NoUserIdException {
		super(c, method, uri);
		if (!VojoApp.isRegistered()) {
			throw new NoUserIdException();
		}
	}	
}
