/*
 * A checked application exception carrying a user message together with the original fault message
 * behind the lockout.
 */
package obvatia.exceptions;

/**
 * The user is locked out after too many failed logons.
 */
public class SysUserLockedOutException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public SysUserLockedOutException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
