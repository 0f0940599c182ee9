/*
 * A final type fixed at construction, plus a mutable expiration-day count set afterwards. The
 * one-argument constructor passes a null message up.
 */
package obvatia.exceptions;

/**
 * The password has to be changed, or a change of password failed; the type tells which case
 * (the change password dialog opens with it).
 */
public class ChangePasswordException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	private final int type;
	/**
	 * No constructor sets this field, so it reads 0 until setNumberOfExpirationDays is called.
	 */
	private int numberOfExpirationDays;

	public ChangePasswordException(int type) {
		this(type, null);
	}

	public ChangePasswordException(int type, String message) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/** The days left before the password expires. */
	public void setNumberOfExpirationDays(int numberOfExpirationDays) {
		this.numberOfExpirationDays = numberOfExpirationDays;
	}

	public int getNumberOfExpirationDays() {
		return numberOfExpirationDays;
	}
}
