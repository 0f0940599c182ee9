package obvatia.exceptions;

public class ABSWebServiceException extends ServerArchipelException {
}
