/*
 * Holds a message and the original message, both passed unchanged to the superclass.
 */
package obvatia.exceptions;

/**
 * The validity period overlaps another one.
 */
public class LifeSpanException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public LifeSpanException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
