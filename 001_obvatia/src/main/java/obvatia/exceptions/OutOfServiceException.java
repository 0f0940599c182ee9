package obvatia.exceptions;

public class OutOfServiceException extends ServerArchipelException {
}
