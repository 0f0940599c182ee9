/*
 * A mobile device of the garment area, with a code and description, tied to a plant, a business
 * unit and a packing assistant workstation. It also tracks the route assistant version and its
 * data loading state, all as plain fields with no checks in the setters.
 */
package obvatia.bl.garment;

import obvatia.bl.applicationaccess.Workstation;
import java.sql.Timestamp;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;

/**
 * Mobile Device, a persistent object of the garment area.
 */
public class MobileDevice extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	/**
	 * Workstation the packing assistant uses on this device.
	 */
	private Workstation packingAssistantWorkstation;
	private Plant plant;
	private String code;
	/**
	 * Version text of the route assistant on the device, stored as given.
	 */
	private String routeAssistantVersion;
	/**
	 * Flags that the device needs an initial load; the setter takes any value, and nothing in this
	 * class clears it.
	 */
	private boolean initialLoadRequired;
	/**
	 * Start time of the last load as a java.sql.Timestamp, set from outside this class.
	 */
	private Timestamp lastLoadStartTimestamp;

	public MobileDevice() {
		super();
	}

	public MobileDevice(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public Workstation getPackingAssistantWorkstation() {
		return packingAssistantWorkstation;
	}

	public Plant getPlant() {
		return plant;
	}

	public String getCode() {
		return code;
	}

	public String getRouteAssistantVersion() {
		return routeAssistantVersion;
	}

	public void setInitialLoadRequired(boolean initialLoadRequired) {
		this.initialLoadRequired = initialLoadRequired;
	}

	public void setLastLoadStartTimestamp(Timestamp lastLoadStartTimestamp) {
		this.lastLoadStartTimestamp = lastLoadStartTimestamp;
	}

	public void setRouteAssistantVersion(String routeAssistantVersion) {
		this.routeAssistantVersion = routeAssistantVersion;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setPackingAssistantWorkstation(Workstation packingAssistantWorkstation) {
		this.packingAssistantWorkstation = packingAssistantWorkstation;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isInitialLoadRequired() {
		return initialLoadRequired;
	}

	public Timestamp getLastLoadStartTimestamp() {
		return lastLoadStartTimestamp;
	}

}
