package obvatia.exceptions;

public class SysUserAlreadyLoggedInException extends ServerArchipelException {
}
