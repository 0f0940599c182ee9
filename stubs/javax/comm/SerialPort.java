/*
 * Stand-in for the Java Communications API (javax.comm), a device API that no registry serves: here
 * there are no serial ports, so no port is ever found.
 */
package javax.comm;

import java.util.TooManyListenersException;

/**
 * An open serial port.
 */
public abstract class SerialPort extends CommPort {

	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;

	/**
	 * Unlike javax.comm, this declares no UnsupportedCommOperationException.
	 */
	public abstract void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity);

	public abstract void addEventListener(SerialPortEventListener listener) throws TooManyListenersException;

	public abstract void removeEventListener();

	public abstract void notifyOnDataAvailable(boolean enable);
}
