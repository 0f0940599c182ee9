/*
 * Fault with a message only, passed unchanged to the superclass.
 */
package obvatia.exceptions;

/**
 * The dialog asked for is not defined in the database.
 */
public class DialogNotFoundException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public DialogNotFoundException(String message) {
		super(message);
	}
}
