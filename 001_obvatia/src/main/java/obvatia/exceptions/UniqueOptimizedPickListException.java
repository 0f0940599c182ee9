package obvatia.exceptions;

public class UniqueOptimizedPickListException extends ServerArchipelException {
}
