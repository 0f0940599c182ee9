package obvatia.exceptions;

public class DbConnectionClose extends ServerArchipelException {
}
