/*
 * Stand-in for the Java Communications API (javax.comm), a device API that no registry serves: here
 * there are no serial ports, so no port is ever found.
 */
package javax.comm;

/**
 * Thrown by the port API.
 */
public class NoSuchPortException extends Exception {

	public NoSuchPortException() {
		super();
	}

	public NoSuchPortException(String message) {
		super(message);
	}
}
