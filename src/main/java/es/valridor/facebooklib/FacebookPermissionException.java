/*
 * A checked exception that adds nothing to Exception but a serial version.
 */
package es.valridor.facebooklib;

public class FacebookPermissionException extends Exception {

	private static final long serialVersionUID = 3709021936347918907L;

}
