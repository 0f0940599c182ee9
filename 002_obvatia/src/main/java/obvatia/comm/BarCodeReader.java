/*
 * Reads codes from a serial device through javax.comm. openPortBarCode sets up the port from the
 * ComportConfiguration's SerialDevice and registers this object as the port's event listener, so
 * serialEvent runs on the driver's event thread. serialEvent collects bytes in buffer and calls
 * fire with each completed code. init writes text back over the same port, and close unregisters
 * and releases it. Subclasses reuse the open port and override fire to see the device's answers.
 */
package obvatia.comm;

import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.SerialDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import org.apache.log4j.Logger;

/**
 * A bar code (or chip) reader on a serial port of the workstation. The port is opened with the
 * settings of the serial device; every code read (up to the device's end character) goes to the
 * listeners.
 */
public class BarCodeReader implements SerialPortEventListener {

	private static final Logger log = Logger.getLogger(BarCodeReader.class);

	protected ComportConfiguration comportConfiguration;

	/**
	 * Null until openPortBarCode and again after close; init and the subclasses' command methods
	 * test it to tell whether the port is open.
	 */
	protected SerialPort port;

	protected InputStream in;

	/**
	 * Kept between serialEvent calls, so a code whose bytes arrive in two events is joined until
	 * its end character comes.
	 */
	protected StringBuffer buffer = new StringBuffer();

	protected ArrayList<DeviceListener> listeners = new ArrayList<DeviceListener>();

	/** a multiscanner sends several codes at once, each ended by the end character */
	protected boolean multiscanner = false;

	public BarCodeReader(ComportConfiguration comportConfiguration) {
		this.comportConfiguration = comportConfiguration;
	}

	public ComportConfiguration getComportConfiguration() {
		return this.comportConfiguration;
	}

	public SerialDevice getSerialDevice() {
		return this.comportConfiguration.getSerialDevice();
	}

	public void setMultiscanner(boolean multiscanner) {
		this.multiscanner = multiscanner;
	}

	/**
	 * Opens the serial port with the baud rate, data bits, stop bits and parity of the device.
	 */
	public void openPortBarCode() throws Exception {
		SerialDevice device = this.getSerialDevice();
		// The port name is "COM" plus the configured number, so comport 3 gives "COM3"; an unknown
		// name or a port owned elsewhere makes the javax.comm calls throw, and the exception
		// reaches the caller.
		CommPortIdentifier id = CommPortIdentifier.getPortIdentifier("COM" + this.comportConfiguration.getComport());
		this.port = (SerialPort) id.open("ABSClient", 2000);
		this.port.setSerialPortParams(device.getBaudrate(), device.getDatabits(), device.getStopbits(), parity(device.getParity()));
		// The input stream is taken before the listener is registered, so serialEvent never runs
		// with a null stream.
		this.in = this.port.getInputStream();
		this.port.addEventListener(this);
		this.port.notifyOnDataAvailable(true);
	}

	private static int parity(String parity) {
		// Only the first letter counts, in either case: "Odd" or "o" give odd parity, "EVEN" gives
		// even, and null, empty or any other letter give no parity.
		if (parity == null || parity.length() == 0) {
			return SerialPort.PARITY_NONE;
		}
		switch (Character.toUpperCase(parity.charAt(0))) {
		case 'O':
			return SerialPort.PARITY_ODD;
		case 'E':
			return SerialPort.PARITY_EVEN;
		default:
			return SerialPort.PARITY_NONE;
		}
	}

	/**
	 * Sends the text to the device (for instance the sorting info to a sorting system); nothing while the
	 * port is closed.
	 */
	public void init(String text) {
		if (this.port == null || text == null) {
			return;
		}
		try {
			java.io.OutputStream out = this.port.getOutputStream();
			out.write(text.getBytes());
			out.flush();
		} catch (IOException e) {
			log.error("COM" + this.comportConfiguration.getComport(), e);
		}
	}

	public void close() {
		if (this.port != null) {
			this.port.removeEventListener();
			this.port.close();
			this.port = null;
		}
	}

	public void addBarCodeReaderListener(DeviceListener l) {
		if (!this.listeners.contains(l)) {
			this.listeners.add(l);
		}
	}

	public void removeBarCodeReaderListener(DeviceListener l) {
		this.listeners.remove(l);
	}

	/**
	 * Reads the bytes that came in; a code ends at the first or second end character of the device.
	 */
	public void serialEvent(SerialPortEvent ev) {
		if (ev.getEventType() != SerialPortEvent.DATA_AVAILABLE) {
			return;
		}
		try {
			while (this.in.available() > 0) {
				char ch = (char) this.in.read();
				if (this.isEndChar(ch)) {
					// An end character with an empty buffer is ignored. With CR and LF configured
					// as the end characters, "123" followed by CR LF yields the one code "123".
					if (this.buffer.length() > 0) {
						this.fire(this.buffer.toString());
						this.buffer.setLength(0);
					}
				} else {
					this.buffer.append(ch);
				}
			}
		} catch (IOException e) {
			log.error("COM" + this.comportConfiguration.getComport(), e);
		}
	}

	protected boolean isEndChar(char ch) {
		SerialDevice device = this.getSerialDevice();
		return ch == (char) device.getEndchar1() || ch == (char) device.getEndchar2();
	}

	protected void fire(String code) {
		DeviceEvent event = new DeviceEvent(this, code, this.comportConfiguration.getComport(), null);
		// Listeners are notified from a copy, so one may add or remove listeners while it is being
		// called.
		for (Iterator<DeviceListener> it = new ArrayList<DeviceListener>(this.listeners).iterator(); it.hasNext();) {
			it.next().receiveMessage(event);
		}
	}
}
