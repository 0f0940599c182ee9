package obvatia.exceptions;

public class InvalidVersionException extends ServerArchipelException {
}
