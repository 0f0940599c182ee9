/*
 * A checked application exception pairing a user message with the original database message of the
 * missing-sequence error.
 */
package obvatia.exceptions;

/**
 * The sequence does not exist (ORA-02289).
 */
public class SequenceNotFound extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public SequenceNotFound(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
