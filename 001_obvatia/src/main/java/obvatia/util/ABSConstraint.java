/*
 * Base class meant to be subclassed; isOk returns true for any input, including null.
 */
package obvatia.util;

/** A condition on a row or an object; the default accepts everything. */
public class ABSConstraint {

	public boolean isOk(Object row) {
		return true;
	}
}
