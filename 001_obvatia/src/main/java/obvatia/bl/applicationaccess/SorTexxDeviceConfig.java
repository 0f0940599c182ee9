/*
 * A persistent device configuration with an IP number, a port, a sensor poll interval, two mode
 * flags, an active flag and the workstation it belongs to, all stored as given.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class SorTexxDeviceConfig extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public SorTexxDeviceConfig() {
		super();
	}

	public SorTexxDeviceConfig(long id) {
		this();
		setID(id);
	}

	/**
	 * The IP number is kept as text and the port as a plain int, with no format or range check.
	 */
	private String ipNumber;
	private int port;
	private int sensorPollInterval;
	private boolean userMayChangeMode;
	private boolean confirmModeDefOn;
	/**
	 * Holds the workstation object itself, so the link is set and read as a reference.
	 */
	private Workstation workstation;
	private boolean active;

	public String getIpNumber() {
		return ipNumber;
	}

	public void setIpNumber(String ipNumber) {
		this.ipNumber = ipNumber;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getSensorPollInterval() {
		return sensorPollInterval;
	}

	public void setSensorPollInterval(int sensorPollInterval) {
		this.sensorPollInterval = sensorPollInterval;
	}

	public boolean isUserMayChangeMode() {
		return userMayChangeMode;
	}

	public void setUserMayChangeMode(boolean userMayChangeMode) {
		this.userMayChangeMode = userMayChangeMode;
	}

	public boolean isConfirmModeDefOn() {
		return confirmModeDefOn;
	}

	public void setConfirmModeDefOn(boolean confirmModeDefOn) {
		this.confirmModeDefOn = confirmModeDefOn;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
