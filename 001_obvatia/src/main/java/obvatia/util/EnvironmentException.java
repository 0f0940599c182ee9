/*
 * Unchecked, so code that throws it need not declare it and callers need not catch it.
 */
package obvatia.util;

/** The environment of the program (its folders, libraries or settings) is not as it needs. */
public class EnvironmentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EnvironmentException(String message) {
		super(message);
	}
}
