/*
 * The base checked exception of the application's exceptions. The user text goes to Exception's
 * message, while a second text, which can also be set later, keeps the message of the underlying
 * fault.
 */
package obvatia.exceptions;

/**
 * The exception of the application: a message for the user and, where there is one, the
 * original message of the fault behind it (a database message, a stack trace line, ...).
 */
public class ServerArchipelException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null when the one-argument constructor is used and setOriginalMessage is never called.
	 */
	private String originalMessage;

	public ServerArchipelException(String message) {
		super(message);
	}

	public ServerArchipelException(String message, String originalMessage) {
		super(message);
		this.originalMessage = originalMessage;
	}

	/**
	 * Lets a catcher attach the underlying message after construction, replacing any earlier one.
	 */
	public void setOriginalMessage(String originalMessage) {
		this.originalMessage = originalMessage;
	}

	/** The message of the fault behind this exception, or null. */
	public String getOriginalMessage() {
		return originalMessage;
	}
}
