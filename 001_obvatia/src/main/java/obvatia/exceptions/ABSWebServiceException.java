/*
 * The error code goes in as the exception message, and two optional texts are set only through the
 * constructors. The one- and two-argument constructors leave the additional message null, and the
 * one-argument constructor also leaves the detailed message null. Callers of the getters therefore
 * have to allow for null.
 */
package obvatia.exceptions;

/**
 * A fault answered to a web service client: an error code (the message), a detailed error
 * message and an additional one.
 */
public class ABSWebServiceException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	private String detailedErrorMessage;
	private String aditionalErrorMessage;

	public ABSWebServiceException(String errorCode) {
		super(errorCode);
	}

	public ABSWebServiceException(String errorCode, String detailedErrorMessage) {
		super(errorCode);
		this.detailedErrorMessage = detailedErrorMessage;
	}

	public ABSWebServiceException(String errorCode, String detailedErrorMessage, String aditionalErrorMessage) {
		super(errorCode);
		this.detailedErrorMessage = detailedErrorMessage;
		this.aditionalErrorMessage = aditionalErrorMessage;
	}

	public String getDetailedErrorMessage() {
		return detailedErrorMessage;
	}

	public String getAditionalErrorMessage() {
		return aditionalErrorMessage;
	}
}
