package obvatia.exceptions;

public class DbLoginException extends ServerArchipelException {
}
