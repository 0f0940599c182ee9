/*
 * The message is built from the final type, so type 2 gives "Product conversion cannot be changed
 * (2)".
 */
package obvatia.exceptions;

/** A product conversion cannot be changed or deleted; the type tells why. */
public class DeleteProductConversionException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	private final int type;

	public DeleteProductConversionException(int type) {
		super("Product conversion cannot be changed (" + type + ")");
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
