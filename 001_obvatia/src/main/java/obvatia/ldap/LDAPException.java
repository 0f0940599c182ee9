/*
 * An exception for directory failures that passes to ServerArchipelException a message for the
 * user and the underlying error text, which is null when there is none.
 */
package obvatia.ldap;

import obvatia.exceptions.ServerArchipelException;

/** The directory did not answer as asked (a user not found, no connection, ...). */
public class LDAPException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public LDAPException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
