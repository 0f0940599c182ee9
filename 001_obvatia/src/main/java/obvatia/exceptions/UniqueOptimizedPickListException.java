/*
 * A checked application exception carrying only a user message, with no original fault message.
 */
package obvatia.exceptions;

/**
 * An optimized pick list already exists.
 */
public class UniqueOptimizedPickListException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public UniqueOptimizedPickListException(String message) {
		super(message);
	}
}
