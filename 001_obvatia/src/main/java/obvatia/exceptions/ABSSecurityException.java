/*
 * Fault with a fixed message and no other state. Its one constructor takes no arguments.
 */
package obvatia.exceptions;

/**
 * Thrown when a caller is not allowed to run a server function.
 */
public class ABSSecurityException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public ABSSecurityException() {
		super("Access denied");
	}
}
