/*
 * A checked application exception whose user message and error code are the same string, so
 * getMessage and getErrorCode return equal values.
 */
package obvatia.exceptions;

/** A fault of a web service call, known by its error code. */
public class WebServicesException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public WebServicesException(String errorCode) {
		super(errorCode);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
