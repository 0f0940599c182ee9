package obvatia.exceptions;

public class DelPointAlreadyExistsException extends ServerArchipelException {
}
