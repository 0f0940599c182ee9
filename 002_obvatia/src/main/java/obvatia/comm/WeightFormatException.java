package obvatia.comm;

/**
 * The message of a weighing scale holds no weight that can be read.
 */
public class WeightFormatException extends RuntimeException {

	public WeightFormatException(String message) {
		super(message);
	}
}
