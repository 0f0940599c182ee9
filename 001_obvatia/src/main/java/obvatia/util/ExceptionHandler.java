package obvatia.util;

public class ExceptionHandler {
}
