package obvatia.exceptions;

public class RecordChangedException extends ServerArchipelException {
}
