package obvatia.exceptions;

public class WebServicesException extends ServerArchipelException {
}
