/*
 * A checked application exception pairing a user message with the original database message of the
 * violated unique constraint.
 */
package obvatia.exceptions;

/**
 * A unique constraint was violated (ORA-00001).
 */
public class UniqueConstrainedException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public UniqueConstrainedException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
