/*
 * The no-argument constructor passes a null message to the superclass; the other passes the
 * message it is given.
 */
package obvatia.exceptions;

/**
 * The user or the password is not valid.
 */
public class InvalidSysUserException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public InvalidSysUserException() {
		super(null);
	}

	public InvalidSysUserException(String message) {
		super(message);
	}
}
