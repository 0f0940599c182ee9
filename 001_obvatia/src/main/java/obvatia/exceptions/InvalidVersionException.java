/*
 * Only the three-argument constructor sets the details and jarVersion, so after the one-argument
 * constructor getJarVersion returns null.
 */
package obvatia.exceptions;

/** A library or the database has another version than the program needs. */
public class InvalidVersionException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	private String jarVersion;

	public InvalidVersionException(String message) {
		super(message);
	}

	public InvalidVersionException(String message, String details, String jarVersion) {
		super(message, details);
		this.jarVersion = jarVersion;
	}

	/** The version found in the class path. */
	public String getJarVersion() {
		return jarVersion;
	}
}
