/*
 * A checked application exception carrying only a user message; getOriginalMessage stays null
 * unless it is set later.
 */
package obvatia.exceptions;

/**
 * The stock room is locked by another session.
 */
public class StockRoomLockedException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public StockRoomLockedException(String message) {
		super(message);
	}
}
