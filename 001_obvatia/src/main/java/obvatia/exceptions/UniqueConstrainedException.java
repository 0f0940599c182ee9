package obvatia.exceptions;

public class UniqueConstrainedException extends ServerArchipelException {
}
