/*
 * translate creates it for NO_DATA_FOUND; the seven-argument handle logs it only in debug mode.
 */
package obvatia.exceptions;

/**
 * A row asked for was not found.
 */
public class NoDataFoundException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public NoDataFoundException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
