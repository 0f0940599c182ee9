/*
 * Fault with a message only, passed unchanged to the superclass.
 */
package obvatia.exceptions;

/**
 * A failure while importing the shuttle file.
 */
public class ImportShuttleProcessException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public ImportShuttleProcessException(String message) {
		super(message);
	}
}
