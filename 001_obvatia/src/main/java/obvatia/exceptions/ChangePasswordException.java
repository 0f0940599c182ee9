package obvatia.exceptions;

public class ChangePasswordException extends ServerArchipelException {
}
