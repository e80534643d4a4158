/*
 * Outcome callback for GeoRequestChangeVisibility; one of the two methods is called when the
 * request finishes.
 */
package es.valridor.vojo.requests;

public interface Geocallback {
	
	public abstract void onError();

	public abstract void onSuccess();
}
