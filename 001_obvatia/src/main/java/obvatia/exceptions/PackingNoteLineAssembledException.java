/*
 * Fault with a message only, passed unchanged to the superclass.
 */
package obvatia.exceptions;

/**
 * The packing note line is already assembled.
 */
public class PackingNoteLineAssembledException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public PackingNoteLineAssembledException(String message) {
		super(message);
	}
}
