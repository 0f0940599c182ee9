/*
 * A checked application exception with only a user message; the original message stays null unless
 * it is set later.
 */
package obvatia.exceptions;

/**
 * The user is not a system administrator.
 */
public class SysAdminException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public SysAdminException(String message) {
		super(message);
	}
}
