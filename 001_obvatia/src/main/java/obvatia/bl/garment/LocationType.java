/*
 * A location type of the garment area: a code and descriptions with flags and numbers for picking,
 * priority, purchase requirement calculation, value contribution and activity, all held as plain
 * fields with no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

/**
 * Location Type, a persistent object of the garment area.
 */
public class LocationType extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * A factory description kept apart from the description PersistentObjectDesc holds.
	 */
	private String factoryDescription;
	/**
	 * LocationTypePerStockroom holds its own copy of this flag and of priority, purchase
	 * requirement use and value contribution, for one stock room.
	 */
	private boolean pickingLocation;
	private int priority;
	/**
	 * An int rather than a boolean, so it can carry more than two settings.
	 */
	private int useForPurchReqCalculation;
	private boolean valueContribution;
	/**
	 * Active flag of the type; the class does not act on it.
	 */
	private boolean active;

	public LocationType() {
		super();
	}

	public LocationType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public void setPickingLocation(boolean pickingLocation) {
		this.pickingLocation = pickingLocation;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setUseForPurchReqCalculation(int useForPurchReqCalculation) {
		this.useForPurchReqCalculation = useForPurchReqCalculation;
	}

	public void setValueContribution(boolean valueContribution) {
		this.valueContribution = valueContribution;
	}

	public boolean isPickingLocation() {
		return pickingLocation;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public int getPriority() {
		return priority;
	}

	public int getUseForPurchReqCalculation() {
		return useForPurchReqCalculation;
	}

	public boolean isValueContribution() {
		return valueContribution;
	}

	public boolean isActive() {
		return active;
	}

}
