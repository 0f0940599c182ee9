package obvatia.exceptions;

public class ExceptionHandlerBase {
}
