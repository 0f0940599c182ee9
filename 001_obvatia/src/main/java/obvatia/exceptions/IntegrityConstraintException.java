package obvatia.exceptions;

public class IntegrityConstraintException extends ServerArchipelException {
}
