/*
 * Callback pair that FacebookConfigurer.ensurePermissions uses to report whether the permission
 * request succeeded.
 */
package es.valridor.facebooklib;

public interface IFacebookSessionListener {
	public void onSuccessfulPermissionRequest();

	public void onUnsuccessfulPermissionRequest();

}
