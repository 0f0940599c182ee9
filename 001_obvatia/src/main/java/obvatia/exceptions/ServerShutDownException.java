/*
 * A checked application exception, with user and original messages, raised when the application
 * server is going down.
 */
package obvatia.exceptions;

/**
 * The application server is shutting down.
 */
public class ServerShutDownException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public ServerShutDownException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
