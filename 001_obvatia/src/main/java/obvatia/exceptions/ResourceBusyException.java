/*
 * translate creates it for RESOURCE_BUSY and keeps the driver's text as the original message.
 */
package obvatia.exceptions;

/**
 * The row is locked by another session (ORA-00054).
 */
public class ResourceBusyException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public ResourceBusyException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
