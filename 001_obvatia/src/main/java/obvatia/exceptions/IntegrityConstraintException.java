/*
 * translate creates it for both PARENT_KEY_NOT_FOUND and CHILD_RECORD_FOUND, so both cases share
 * this class.
 */
package obvatia.exceptions;

/**
 * A parent or child row of an integrity constraint is missing or still in use.
 */
public class IntegrityConstraintException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public IntegrityConstraintException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
