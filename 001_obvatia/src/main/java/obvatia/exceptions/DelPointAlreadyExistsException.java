/*
 * Fault holding a message and the original message, both passed unchanged to the superclass.
 */
package obvatia.exceptions;

/**
 * The delivery point already exists.
 */
public class DelPointAlreadyExistsException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public DelPointAlreadyExistsException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
