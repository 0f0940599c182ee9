package obvatia.exceptions;

public class InvalidWebServiceWorkstationException extends ServerArchipelException {
}
