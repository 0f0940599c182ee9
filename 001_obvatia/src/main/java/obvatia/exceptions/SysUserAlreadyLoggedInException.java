/*
 * A checked application exception with a single text; callers read the workstation code from
 * getMessage, not from a field.
 */
package obvatia.exceptions;

/**
 * The user is already logged on; the message holds the workstation code.
 */
public class SysUserAlreadyLoggedInException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public SysUserAlreadyLoggedInException(String message) {
		super(message);
	}
}
