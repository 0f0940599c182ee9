/*
 * A checked application exception carrying a user message and the original fault message from the
 * failed sequence call.
 */
package obvatia.exceptions;

/**
 * The next value of a sequence could not be had.
 */
public class SeqNextValFailure extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public SeqNextValFailure(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
