/*
 * Links a location type to a stock room with that room's own picking, priority, purchase
 * requirement and value contribution settings, plus a flag for the room's default location.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Location Type Per Stockroom, a persistent object of the garment area.
 */
public class LocationTypePerStockroom extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Marks the default location type of the stock room; this class does not stop two records of
	 * one room from both being default.
	 */
	private boolean defaultLocation;
	private LocationType locationType;
	/**
	 * These settings are kept separately from the values on LocationType itself, so a stock room
	 * can differ from the type.
	 */
	private boolean pickingLocation;
	private int priority;
	private StockRoom stockroom;
	/**
	 * An int as in LocationType; its getter is isUseForPurchReqCalculation and returns this int.
	 */
	private int useForPurchReqCalculation;
	private boolean valueContribution;

	public LocationTypePerStockroom() {
		super();
	}

	public LocationTypePerStockroom(long id) {
		super(id);
	}

	public boolean isDefaultLocation() {
		return defaultLocation;
	}

	public void setDefaultLocation(boolean defaultLocation) {
		this.defaultLocation = defaultLocation;
	}

	public LocationType getLocationType() {
		return locationType;
	}

	public void setLocationType(LocationType locationType) {
		this.locationType = locationType;
	}

	public boolean isPickingLocation() {
		return pickingLocation;
	}

	public void setPickingLocation(boolean pickingLocation) {
		this.pickingLocation = pickingLocation;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public StockRoom getStockroom() {
		return stockroom;
	}

	public void setStockroom(StockRoom stockroom) {
		this.stockroom = stockroom;
	}

	public int isUseForPurchReqCalculation() {
		return useForPurchReqCalculation;
	}

	public void setUseForPurchReqCalculation(int useForPurchReqCalculation) {
		this.useForPurchReqCalculation = useForPurchReqCalculation;
	}

	public boolean isValueContribution() {
		return valueContribution;
	}

	public void setValueContribution(boolean valueContribution) {
		this.valueContribution = valueContribution;
	}

}
