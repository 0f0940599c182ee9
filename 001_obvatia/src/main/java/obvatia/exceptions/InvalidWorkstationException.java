/*
 * Fault with a fixed message and no other state; its constructor takes no arguments.
 */
package obvatia.exceptions;

/**
 * The workstation logging on is not known.
 */
public class InvalidWorkstationException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public InvalidWorkstationException() {
		super("Invalid workstation");
	}
}
