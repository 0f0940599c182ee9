/*
 * Fault with a message only, passed unchanged to the superclass.
 */
package obvatia.exceptions;

/**
 * The service asked for is out of service.
 */
public class OutOfServiceException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public OutOfServiceException(String message) {
		super(message);
	}
}
