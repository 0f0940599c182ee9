package obvatia.exceptions;

public class LifeSpanException extends ServerArchipelException {
}
