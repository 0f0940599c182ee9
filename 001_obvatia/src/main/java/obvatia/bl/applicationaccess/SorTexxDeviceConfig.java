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

	private int ipNumber;
	private Object port;
	private Object sensorPollInterval;
	private boolean userMayChangeMode;
	private boolean confirmModeDefOn;

	public int getIpNumber() {
		return ipNumber;
	}

	public void setIpNumber(int ipNumber) {
		this.ipNumber = ipNumber;
	}

	public Object getPort() {
		return port;
	}

	public void setPort(Object port) {
		this.port = port;
	}

	public Object getSensorPollInterval() {
		return sensorPollInterval;
	}

	public void setSensorPollInterval(Object sensorPollInterval) {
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

}
