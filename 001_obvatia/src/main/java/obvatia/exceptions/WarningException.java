package obvatia.exceptions;

public class WarningException extends ServerArchipelException {
}
