/*
 * Reuses the base exception's original-message slot, so getOriginalMessage returns the warning's
 * title rather than a fault message.
 */
package obvatia.exceptions;

/**
 * A warning for the user rather than a fault; the second text is its title.
 */
public class WarningException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public WarningException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
