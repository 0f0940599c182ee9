/*
 * Thrown as a ServerArchipelException carrying only a message.
 */
package obvatia.util;

import obvatia.exceptions.ServerArchipelException;

/** A second instance of a class that may exist only once was asked for. */
public class SingletonException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public SingletonException(String message) {
		super(message);
	}
}
