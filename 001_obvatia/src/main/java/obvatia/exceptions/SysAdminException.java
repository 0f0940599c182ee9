package obvatia.exceptions;

public class SysAdminException extends ServerArchipelException {
}
