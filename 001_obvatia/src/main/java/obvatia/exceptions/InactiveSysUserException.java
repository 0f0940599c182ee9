package obvatia.exceptions;

public class InactiveSysUserException extends ServerArchipelException {
}
