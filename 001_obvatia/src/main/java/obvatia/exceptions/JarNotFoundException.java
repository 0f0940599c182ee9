/*
 * Fault with a message only, passed unchanged to the superclass.
 */
package obvatia.exceptions;

/**
 * A library the program checks the version of is not in the class path.
 */
public class JarNotFoundException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public JarNotFoundException(String message) {
		super(message);
	}
}
