/*
 * Fault with a fixed message and no other state; its constructor takes no arguments.
 */
package obvatia.exceptions;

/**
 * The workstation of a web service call is not known.
 */
public class InvalidWebServiceWorkstationException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public InvalidWebServiceWorkstationException() {
		super("Invalid web service workstation");
	}
}
