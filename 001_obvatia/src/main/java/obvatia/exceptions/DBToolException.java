/*
 * Database tool fault; the message and the original message pass unchanged to the superclass.
 */
package obvatia.exceptions;

/**
 * A failure of the database administration tool.
 */
public class DBToolException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public DBToolException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
