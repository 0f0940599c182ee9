package obvatia.exceptions;

public class PickListLockedException extends ServerArchipelException {
}
