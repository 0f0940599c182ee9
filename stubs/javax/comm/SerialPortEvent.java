/*
 * Stand-in for the Java Communications API (javax.comm), a device API that no registry serves: here
 * there are no serial ports, so no port is ever found.
 */
package javax.comm;

import java.util.EventObject;

/**
 * An event of a serial port (data available, ...).
 */
public class SerialPortEvent extends EventObject {

	public static final int DATA_AVAILABLE = 1;

	private final int eventType;
	/**
	 * These are kept but never returned, while javax.comm's event also has getOldValue and
	 * getNewValue.
	 */
	private final boolean oldValue;
	private final boolean newValue;

	public SerialPortEvent(SerialPort source, int eventType, boolean oldValue, boolean newValue) {
		super(source);
		this.eventType = eventType;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public int getEventType() {
		return this.eventType;
	}
}
