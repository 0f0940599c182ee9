package obvatia.exceptions;

public class SequenceNotFound extends ServerArchipelException {
}
