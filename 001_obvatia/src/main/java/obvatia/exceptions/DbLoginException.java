/*
 * Login fault that also stores the SQL error code, fixed at construction, so callers can tell
 * cases apart with getSqlErrorCode.
 */
package obvatia.exceptions;

/** Logging on to the database failed; the Oracle error code tells why. */
public class DbLoginException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	private final int sqlErrorCode;

	public DbLoginException(String message, int sqlErrorCode) {
		super(message);
		this.sqlErrorCode = sqlErrorCode;
	}

	public int getSqlErrorCode() {
		return sqlErrorCode;
	}
}
