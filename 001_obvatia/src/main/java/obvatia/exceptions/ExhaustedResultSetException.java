/*
 * translate creates it for EXHAUSTED_RESULTSET; it is one of the two faults that handle logs only
 * in debug mode.
 */
package obvatia.exceptions;

/**
 * A query that has to find a row found none.
 */
public class ExhaustedResultSetException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public ExhaustedResultSetException(String message) {
		super(message);
	}

	public ExhaustedResultSetException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
