/*
 * Signals a duplicate locker by carrying over the messages of the unique constraint failure.
 */
package obvatia.bl.garment;

import obvatia.exceptions.UniqueConstrainedException;

/**
 * A locker with the same bank and number already exists: the unique constraint of the locker
 * table refused the insert or update.
 */
public class LockerAlreadyExistsException extends UniqueConstrainedException {

	private static final long serialVersionUID = 1L;

	public LockerAlreadyExistsException(UniqueConstrainedException cause) {
		// Only the two messages of the given exception are passed on, not the exception object
		// itself.
		super(cause.getMessage(), cause.getOriginalMessage());
	}
}
