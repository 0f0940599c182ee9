package obvatia.exceptions;

public class DeleteProductConversionException extends ServerArchipelException {
}
