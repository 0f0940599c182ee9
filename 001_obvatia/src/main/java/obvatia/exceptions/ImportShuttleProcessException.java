package obvatia.exceptions;

public class ImportShuttleProcessException extends ServerArchipelException {
}
