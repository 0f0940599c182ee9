/*
 * A checked ServerArchipelException raised by Session.setBusinessUnit while the session is locked;
 * it hands the message and an empty second argument to the parent.
 */
package obvatia.bl.session;

import obvatia.exceptions.ServerArchipelException;

/**
 * Thrown when the business unit or language of a session is to change while the session is
 * locked by a running process (invoice or ticket numbering).
 */
public class SessionLockedException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	public SessionLockedException(String message)
	{
		super(message, "");
	}
}
