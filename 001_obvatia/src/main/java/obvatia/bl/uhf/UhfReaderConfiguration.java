/*
 * Persistent configuration of one UHF reader: how it is reached (IP address, port, timeout), which
 * plant and workstation it belongs to, its region, model and reported capabilities, its power
 * limits and step, its reader, session and search modes, and the lists of its frequencies and
 * antennas. UhfReaderFrequency and UhfAntennaConfiguration point back to it, and UHFReaderStatus
 * and WorkstationUHFReader reference it. UhfService loads it by ID to write its IP address and
 * port into status mails. The class only holds values and validates nothing.
 */
package obvatia.bl.uhf;

import java.util.ArrayList;
import obvatia.bl.plant.Plant;
import obvatia.dto.DTOCode;

import obvatia.bl.PersistentObjectDesc;

public class UhfReaderConfiguration extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public UhfReaderConfiguration() {
		super();
	}

	public UhfReaderConfiguration(long id) {
		this();
		setID(id);
	}

	private UhfRegion uhfRegion;
	/**
	 * The field name is all lower case, so its accessors are getUhfreadermodel and
	 * setUhfreadermodel, and callers must use those exact names.
	 */
	private UhfReaderModel uhfreadermodel;
	/**
	 * A separate persistent object with its own ID; the reader modes and sensitivity bounds live
	 * there, not in this class.
	 */
	private UhfDeviceCapabilities additionalDeviceCapabilities;
	/**
	 * UhfService writes this and portNumber into the status mail as ipAddress + ":" + portNumber,
	 * so a null address shows up as the text null.
	 */
	private String ipAddress;
	private int portNumber;
	private int timeOutPeriod;
	private Plant plant;
	/**
	 * A String, not a flag; no allowed values are checked.
	 */
	private String singleMulti;
	/**
	 * A DTOCode rather than a Workstation object; WorkstationUHFReader links a Workstation to a
	 * configuration on its own.
	 */
	private DTOCode attachedWorkstation;
	/**
	 * maxPower, minPower and incrementPower are independent ints, and nothing here keeps min at
	 * most max or the increment above zero. UhfRegion has its own maxPower, held as a double.
	 */
	private int maxPower;
	/**
	 * The list is stored and returned as the same object, and it is null until set.
	 */
	private ArrayList<UhfReaderFrequency> allUhfReaderFrequency;
	private int freqAutoset;
	private int readerMode;
	private int sessionNumber;
	private int searchMode;
	private int readerStartStopControl;
	/**
	 * A long, unlike the int settings around it. Its accessors are spelled getLDCEmptyFieldTimeout
	 * and setLDCEmptyFieldTimeout.
	 */
	private long ldcEmptyFieldTimeout;
	private long ldcFieldPingInterval;
	private int sensorConfiguration;
	/**
	 * Each element points back to this configuration through its own field, and adding to this
	 * list does not set that back reference.
	 */
	private ArrayList<UhfAntennaConfiguration> allUhfAntennaConfiguration;
	private int minPower;
	private int incrementPower;
	/**
	 * Not checked against the size of allUhfAntennaConfiguration.
	 */
	private int maxNumberAntennas;
	private boolean antennaHub;

	public UhfRegion getUhfRegion() {
		return uhfRegion;
	}

	public void setUhfRegion(UhfRegion uhfRegion) {
		this.uhfRegion = uhfRegion;
	}

	public UhfReaderModel getUhfreadermodel() {
		return uhfreadermodel;
	}

	public void setUhfreadermodel(UhfReaderModel uhfreadermodel) {
		this.uhfreadermodel = uhfreadermodel;
	}

	public UhfDeviceCapabilities getAdditionalDeviceCapabilities() {
		return additionalDeviceCapabilities;
	}

	public void setAdditionalDeviceCapabilities(UhfDeviceCapabilities additionalDeviceCapabilities) {
		this.additionalDeviceCapabilities = additionalDeviceCapabilities;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public int getTimeOutPeriod() {
		return timeOutPeriod;
	}

	public void setTimeOutPeriod(int timeOutPeriod) {
		this.timeOutPeriod = timeOutPeriod;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getSingleMulti() {
		return singleMulti;
	}

	public void setSingleMulti(String singleMulti) {
		this.singleMulti = singleMulti;
	}

	public DTOCode getAttachedWorkstation() {
		return attachedWorkstation;
	}

	public void setAttachedWorkstation(DTOCode attachedWorkstation) {
		this.attachedWorkstation = attachedWorkstation;
	}

	public int getMaxPower() {
		return maxPower;
	}

	public void setMaxPower(int maxPower) {
		this.maxPower = maxPower;
	}

	public ArrayList<UhfReaderFrequency> getAllUhfReaderFrequency() {
		return allUhfReaderFrequency;
	}

	public void setAllUhfReaderFrequency(ArrayList<UhfReaderFrequency> allUhfReaderFrequency) {
		this.allUhfReaderFrequency = allUhfReaderFrequency;
	}

	public int getFreqAutoset() {
		return freqAutoset;
	}

	public void setFreqAutoset(int freqAutoset) {
		this.freqAutoset = freqAutoset;
	}

	public int getReaderMode() {
		return readerMode;
	}

	public void setReaderMode(int readerMode) {
		this.readerMode = readerMode;
	}

	public int getSessionNumber() {
		return sessionNumber;
	}

	public void setSessionNumber(int sessionNumber) {
		this.sessionNumber = sessionNumber;
	}

	public int getSearchMode() {
		return searchMode;
	}

	public void setSearchMode(int searchMode) {
		this.searchMode = searchMode;
	}

	public int getReaderStartStopControl() {
		return readerStartStopControl;
	}

	public void setReaderStartStopControl(int readerStartStopControl) {
		this.readerStartStopControl = readerStartStopControl;
	}

	public long getLDCEmptyFieldTimeout() {
		return ldcEmptyFieldTimeout;
	}

	public void setLDCEmptyFieldTimeout(long ldcEmptyFieldTimeout) {
		this.ldcEmptyFieldTimeout = ldcEmptyFieldTimeout;
	}

	public long getLDCFieldPingInterval() {
		return ldcFieldPingInterval;
	}

	public void setLDCFieldPingInterval(long ldcFieldPingInterval) {
		this.ldcFieldPingInterval = ldcFieldPingInterval;
	}

	public int getSensorConfiguration() {
		return sensorConfiguration;
	}

	public void setSensorConfiguration(int sensorConfiguration) {
		this.sensorConfiguration = sensorConfiguration;
	}

	public ArrayList<UhfAntennaConfiguration> getAllUhfAntennaConfiguration() {
		return allUhfAntennaConfiguration;
	}

	public void setAllUhfAntennaConfiguration(ArrayList<UhfAntennaConfiguration> allUhfAntennaConfiguration) {
		this.allUhfAntennaConfiguration = allUhfAntennaConfiguration;
	}

	public int getMinPower() {
		return minPower;
	}

	public void setMinPower(int minPower) {
		this.minPower = minPower;
	}

	public int getIncrementPower() {
		return incrementPower;
	}

	public void setIncrementPower(int incrementPower) {
		this.incrementPower = incrementPower;
	}

	public int getMaxNumberAntennas() {
		return maxNumberAntennas;
	}

	public void setMaxNumberAntennas(int maxNumberAntennas) {
		this.maxNumberAntennas = maxNumberAntennas;
	}

	public boolean isAntennaHub() {
		return antennaHub;
	}

	public void setAntennaHub(boolean antennaHub) {
		this.antennaHub = antennaHub;
	}

	/**
	 * Returns the same value as isAntennaHub; both read antennaHub.
	 */
	public boolean hasAntennaHub() {
		return antennaHub;
	}

}
