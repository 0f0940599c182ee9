package obvatia.mail;

import obvatia.exceptions.ServerArchipelException;

public class SendEmailException extends ServerArchipelException {
}
