/*
 * Fault for a closed connection, built from a message alone or from a message plus the original
 * message.
 */
package obvatia.exceptions;

/**
 * Thrown when the database connection of a transaction has been closed.
 */
public class DbConnectionClose extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public DbConnectionClose(String message) {
		super(message);
	}

	public DbConnectionClose(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
