package obvatia.exceptions;

public class ReversePaymentException extends ServerArchipelException {
}
