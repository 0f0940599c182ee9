/*
 * A persistent record of a serial device's port settings: type, brand, baud rate, parity, data and
 * stop bits, two end characters, an init string and a count of weight decimals. Every setter
 * stores its value as given, with no range or null checks.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A device on a serial port of a workstation (scanner, weighing scale, printer, ...) with the
 * settings of its port: the type ("SRT", "PRN", ...), the brand, the line parameters and the two
 * characters that end a message.
 */
public class SerialDevice extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String devicetype;
	private String brandtype;
	private int baudrate;
	/**
	 * Parity is held as text, while the other line parameters are ints.
	 */
	private String parity;
	private int databits;
	private int stopbits;
	/**
	 * The end characters are held as int codes, not as char or String.
	 */
	private int endchar1;
	private int endchar2;
	private String initstring;
	private int weightdecimals;

	public SerialDevice() {
		super();
	}

	/**
	 * Sets only the ID; every other field keeps its Java default, null for the texts and 0 for the
	 * ints.
	 */
	public SerialDevice(long id) {
		this();
		setID(id);
	}

	public String getDevicetype() {
		return devicetype;
	}

	public void setDevicetype(String devicetype) {
		this.devicetype = devicetype;
	}

	public String getBrandtype() {
		return brandtype;
	}

	public void setBrandtype(String brandtype) {
		this.brandtype = brandtype;
	}

	public int getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	public String getParity() {
		return parity;
	}

	public void setParity(String parity) {
		this.parity = parity;
	}

	public int getDatabits() {
		return databits;
	}

	public void setDatabits(int databits) {
		this.databits = databits;
	}

	public int getStopbits() {
		return stopbits;
	}

	public void setStopbits(int stopbits) {
		this.stopbits = stopbits;
	}

	public int getEndchar1() {
		return endchar1;
	}

	public void setEndchar1(int endchar1) {
		this.endchar1 = endchar1;
	}

	public int getEndchar2() {
		return endchar2;
	}

	public void setEndchar2(int endchar2) {
		this.endchar2 = endchar2;
	}

	public String getInitstring() {
		return initstring;
	}

	public void setInitstring(String initstring) {
		this.initstring = initstring;
	}

	public int getWeightdecimals() {
		return weightdecimals;
	}

	public void setWeightdecimals(int weightdecimals) {
		this.weightdecimals = weightdecimals;
	}
}
