/*
 * Implementations signal a broken rule by throwing TableModelConstraintException; returning
 * normally accepts the object.
 */
package obvatia.swing.table;

import java.util.Collection;

/**
 * A rule that an object must keep against the other rows of a table model.
 */
public interface TableModelConstraint {

	public void checkConstraint(Object obj, Collection existingObjects, int withoutRow) throws TableModelConstraintException;
}
