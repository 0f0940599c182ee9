package obvatia.exceptions;

public class ConfirmMountingOrderException extends ServerArchipelException {
}
