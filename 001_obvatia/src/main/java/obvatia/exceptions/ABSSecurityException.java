package obvatia.exceptions;

public class ABSSecurityException extends ServerArchipelException {
}
