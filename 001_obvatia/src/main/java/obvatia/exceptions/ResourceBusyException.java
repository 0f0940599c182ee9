package obvatia.exceptions;

public class ResourceBusyException extends ServerArchipelException {
}
