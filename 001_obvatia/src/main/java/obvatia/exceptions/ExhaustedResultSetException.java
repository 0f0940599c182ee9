package obvatia.exceptions;

public class ExhaustedResultSetException extends ServerArchipelException {
}
