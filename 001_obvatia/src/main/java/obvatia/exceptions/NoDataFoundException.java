package obvatia.exceptions;

public class NoDataFoundException extends ServerArchipelException {
}
