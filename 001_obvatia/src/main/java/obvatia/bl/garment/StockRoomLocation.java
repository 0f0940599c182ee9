/*
 * Holds one storage place inside a stock room: its area, row and location codes, a location type,
 * a count of items stocked, a volume, flags marking overflow and standard check-in, prewash and
 * WMS overflow places, the date of the last inventory check, and a back reference to its
 * StockRoom. It only stores and returns values. StockRoomService creates one from an ID and fills
 * it through the DAL before copying the three codes into reception history, so a location that was
 * never loaded returns null codes.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import java.sql.Date;

/**
 * Stock Room Location, a persistent object of the garment area.
 */
public class StockRoomLocation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String areaCode;
	private String locationCode;
	private LocationType locationType;
	/**
	 * Count and volume are set directly as long values; nothing here keeps them in step with the
	 * stock quantity rows or with each other.
	 */
	private long noOfItemsStocked;
	private boolean overflowLocation;
	private String rowCode;
	private boolean standardCheckinLocation;
	private boolean standardPrewashLocation;
	private boolean standardWMSOverflowLocation;
	/**
	 * Back reference to the owning stock room; it stays null on a location built from an ID until
	 * the location is loaded, which StockRoomService checks before reading it.
	 */
	private StockRoom stockRoom;
	private long volume;

	public StockRoomLocation() {
		super();
	}

	public StockRoomLocation(long id) {
		super(id);
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public LocationType getLocationType() {
		return locationType;
	}

	public void setLocationType(LocationType locationType) {
		this.locationType = locationType;
	}

	public long getNoOfItemsStocked() {
		return noOfItemsStocked;
	}

	public void setOverflowLocation(boolean overflowLocation) {
		this.overflowLocation = overflowLocation;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public boolean isStandardCheckinLocation() {
		return standardCheckinLocation;
	}

	public boolean isStandardPrewashLocation() {
		return standardPrewashLocation;
	}

	public boolean isStandardWMSOverflowLocation() {
		return standardWMSOverflowLocation;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public long getVolume() {
		return volume;
	}

	public void setNoOfItemsStocked(long noOfItemsStocked) {
		this.noOfItemsStocked = noOfItemsStocked;
	}

	public boolean isOverflowLocation() {
		return overflowLocation;
	}

	public void setStandardCheckinLocation(boolean standardCheckinLocation) {
		this.standardCheckinLocation = standardCheckinLocation;
	}

	public void setStandardPrewashLocation(boolean standardPrewashLocation) {
		this.standardPrewashLocation = standardPrewashLocation;
	}

	public void setStandardWMSOverflowLocation(boolean standardWMSOverflowLocation) {
		this.standardWMSOverflowLocation = standardWMSOverflowLocation;
	}

	public void setVolume(long volume) {
		this.volume = volume;
	}

	/**
	 * An ordinary field of the row like the others despite its place at the end of the class; null
	 * until set.
	 */
	private Date dateLastInvCheck;

	/** The day the stock at the location was last counted (inventory check); null when never. */
	public Date getDateLastInvCheck() {
		return dateLastInvCheck;
	}

	public void setDateLastInvCheck(Date dateLastInvCheck) {
		this.dateLastInvCheck = dateLastInvCheck;
	}
}
