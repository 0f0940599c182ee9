package obvatia.swing.table;

/**
 * Thrown when an object would break a constraint of a table model (for example a duplicate row).
 */
public class TableModelConstraintException extends Exception {

	public TableModelConstraintException() {
		super();
	}

	public TableModelConstraintException(String message) {
		super(message);
	}
}
