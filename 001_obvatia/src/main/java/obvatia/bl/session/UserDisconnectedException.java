/*
 * Unchecked, so callers need not declare it; Session.checkLogin throws it for a session that has
 * logged out.
 */
package obvatia.bl.session;

/**
 * Thrown when a call comes for a session the server no longer holds (logged out, cleaned up, or
 * never known).
 */
public class UserDisconnectedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public UserDisconnectedException(String message)
	{
		super(message);
	}
}
