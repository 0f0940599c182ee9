/*
 * A checked application exception carrying only a user message, with no original fault message
 * set.
 */
package obvatia.exceptions;

/**
 * The payment cannot be reversed.
 */
public class ReversePaymentException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public ReversePaymentException(String message) {
		super(message);
	}
}
