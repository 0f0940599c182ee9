/*
 * One predicate over an entered value: true accepts it.
 */
package obvatia.swing;

/**
 * Decides whether a value entered in a field or cell is accepted.
 */
public interface ABSValidator {

	public boolean validateObject(Object obj);
}
