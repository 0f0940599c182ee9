package obvatia.exceptions;

public class ExceptionHandlerServer {
}
