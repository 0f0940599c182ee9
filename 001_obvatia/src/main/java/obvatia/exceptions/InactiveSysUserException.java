/*
 * Fault with a message only, passed unchanged to the superclass.
 */
package obvatia.exceptions;

/**
 * The user logging on is not active.
 */
public class InactiveSysUserException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public InactiveSysUserException(String message) {
		super(message);
	}
}
