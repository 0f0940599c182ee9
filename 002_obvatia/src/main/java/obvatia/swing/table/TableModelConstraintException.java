/*
 * Adds no state: both constructors pass straight to RuntimeException, with or without a message.
 */
package obvatia.swing.table;

/**
 * Thrown when an object would break a constraint of a table model (for example a duplicate row).
 * Unchecked, since every change of a table model may throw it.
 */
public class TableModelConstraintException extends RuntimeException {

	public TableModelConstraintException() {
		super();
	}

	public TableModelConstraintException(String message) {
		super(message);
	}
}
