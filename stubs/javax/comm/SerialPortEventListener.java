/*
 * Stand-in for the Java Communications API (javax.comm), a device API that no registry serves: here
 * there are no serial ports, so no port is ever found.
 */
package javax.comm;

import java.util.EventListener;

/**
 * Told about the events of a serial port.
 */
public interface SerialPortEventListener extends EventListener {

	void serialEvent(SerialPortEvent ev);
}
