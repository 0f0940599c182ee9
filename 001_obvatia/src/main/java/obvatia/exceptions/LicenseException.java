/*
 * Fault with a message only, passed unchanged to the superclass.
 */
package obvatia.exceptions;

/**
 * The licence does not allow what was asked for.
 */
public class LicenseException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
