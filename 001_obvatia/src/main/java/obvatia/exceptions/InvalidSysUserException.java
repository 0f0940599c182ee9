package obvatia.exceptions;

public class InvalidSysUserException extends ServerArchipelException {
}
