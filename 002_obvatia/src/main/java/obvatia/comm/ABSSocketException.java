/*
 * Checked exception for device socket failures; the second constructor keeps the underlying cause
 * for the stack trace.
 */
package obvatia.comm;

/**
 * A failure of the TCP/IP communication with a device (open, send, receive or close).
 */
public class ABSSocketException extends Exception {

	public ABSSocketException(String message) {
		super(message);
	}

	public ABSSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
