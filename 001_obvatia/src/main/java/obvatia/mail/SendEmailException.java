/*
 * MailSender throws this for every send failure. It only passes the message and the original text
 * to its superclass.
 */
package obvatia.mail;

import obvatia.exceptions.ServerArchipelException;

/** An e-mail could not be sent. */
public class SendEmailException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public SendEmailException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
