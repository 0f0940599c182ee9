/*
 * A single yes-or-no check that filters table rows by their index.
 */
package obvatia.util;

/** Decides whether the row of a table model with the index is shown. */
public interface IndexValidator {

	boolean validate(int index);
}
