/*
 * Persistent record that pairs a serial device with a communication port number. Both are set
 * through plain setters, and the port is an int that stays 0 until set, with no range check.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class ComportConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ComportConfiguration() {
		super();
	}

	public ComportConfiguration(long id) {
		this();
		setID(id);
	}

	private SerialDevice serialDevice;

	public SerialDevice getSerialDevice() {
		return serialDevice;
	}

	public void setSerialDevice(SerialDevice serialDevice) {
		this.serialDevice = serialDevice;
	}

	private int comport;

	public int getComport() {
		return comport;
	}

	public void setComport(int comport) {
		this.comport = comport;
	}

}
