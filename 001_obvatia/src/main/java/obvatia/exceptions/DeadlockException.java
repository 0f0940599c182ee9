package obvatia.exceptions;

public class DeadlockException extends ServerArchipelException {
}
