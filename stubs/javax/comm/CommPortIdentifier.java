/*
 * Stand-in for the Java Communications API (javax.comm), a device API that no registry serves: here
 * there are no serial ports, so no port is ever found.
 */
package javax.comm;

/**
 * Identifies a communication port; this stand-in knows no port.
 */
public class CommPortIdentifier {

	private CommPortIdentifier() {
	}

	/** The port with the name: there is none. */
	public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
		throw new NoSuchPortException();
	}

	/** Opens the port for the application; no port can be opened here. */
	public CommPort open(String appName, int timeout) throws PortInUseException {
		// javax.comm throws this only while another owner keeps the port.
		throw new PortInUseException();
	}
}
