/*
 * ExceptionHandlerServer.translate creates it for DEADLOCK_DETECTED and keeps the driver's text as
 * the original message.
 */
package obvatia.exceptions;

/**
 * Oracle detected a deadlock (ORA-00060) while the statement waited for a resource.
 */
public class DeadlockException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public DeadlockException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
