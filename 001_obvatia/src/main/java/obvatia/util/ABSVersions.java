/*
 * Holds one fixed library version text; the class cannot be instantiated, so the static getter is
 * its only use.
 */
package obvatia.util;

/** The versions of the outside libraries the programs need. */
public class ABSVersions {

	/** The implementation version of com.borland.jbcl.layout the programs are built with. */
	private static final String JBCL_VERSION = "1.0";

	private ABSVersions() {
	}

	public static String getJbclVersion() {
		return JBCL_VERSION;
	}
}
