package obvatia.exceptions;

public class SysUserLockedOutException extends ServerArchipelException {
}
