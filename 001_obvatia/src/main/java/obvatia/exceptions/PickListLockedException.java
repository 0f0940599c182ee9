/*
 * Fault with a message only, passed unchanged to the superclass.
 */
package obvatia.exceptions;

/**
 * The pick list is locked by another session.
 */
public class PickListLockedException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public PickListLockedException(String message) {
		super(message);
	}
}
