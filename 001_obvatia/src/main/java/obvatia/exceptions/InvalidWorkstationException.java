package obvatia.exceptions;

public class InvalidWorkstationException extends ServerArchipelException {
}
