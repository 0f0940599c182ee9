package obvatia.exceptions;

public class DBToolException extends ServerArchipelException {
}
