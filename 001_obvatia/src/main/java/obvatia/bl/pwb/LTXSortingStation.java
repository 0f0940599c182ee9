/*
 * A persistent sorting station: the sorting device it drives, the workstation and business unit it
 * belongs to, a file path, a port number and the list of its locations. Only getters and setters
 * tie these together; nothing here loads, checks or orders them.
 */
package obvatia.bl.pwb;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;

import obvatia.bl.PersistentObject;

public class LTXSortingStation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public LTXSortingStation() {
		super();
	}

	public LTXSortingStation(long id) {
		this();
		setID(id);
	}

	private LTXSortingDevice sortingDevice;
	private Workstation workstation;
	private BusinessUnit businessUnit;
	private String filePath;
	/**
	 * A raw ArrayList with no declared element type. The getter returns this same list and does
	 * not copy it, so whatever a caller changes in it shows up in the station, and it stays null
	 * until it is set.
	 */
	private java.util.ArrayList allSortingStationLocations;
	private int portNumber;

	public LTXSortingDevice getSortingDevice() {
		return sortingDevice;
	}

	public void setSortingDevice(LTXSortingDevice sortingDevice) {
		this.sortingDevice = sortingDevice;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public java.util.ArrayList getAllSortingStationLocations() {
		return allSortingStationLocations;
	}

	public void setAllSortingStationLocations(java.util.ArrayList allSortingStationLocations) {
		this.allSortingStationLocations = allSortingStationLocations;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

}
