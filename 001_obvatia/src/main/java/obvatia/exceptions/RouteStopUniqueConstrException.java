package obvatia.exceptions;

public class RouteStopUniqueConstrException extends ServerArchipelException {
}
