package obvatia.exceptions;

public class DialogNotFoundException extends ServerArchipelException {
}
