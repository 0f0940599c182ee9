package obvatia.exceptions;

public class ServerShutDownException extends ServerArchipelException {
}
