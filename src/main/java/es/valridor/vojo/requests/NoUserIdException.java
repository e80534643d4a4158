package es.valridor.vojo.requests;

/**
 * Request that requires a user id to be sent, but the user id is null
 *
 */
public class NoUserIdException extends Exception {

	/**
	 * Set explicitly because Exception is Serializable.
	 */
	private static final long serialVersionUID = -4750504348247681557L;

}
