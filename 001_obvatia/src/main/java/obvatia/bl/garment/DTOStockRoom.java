/*
 * A serializable holder for a stock room's ID, the business unit code and managing business unit
 * ID, and the back-orders setting, with plain accessors and no logic.
 */
package obvatia.bl.garment;

import java.io.Serializable;

/**
 * DTOStock Room, a persistent object of the garment area.
 */
public class DTOStockRoom implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as an int rather than a boolean; nothing here limits its range.
	 */
	private int backOrdersInAvailableCalc;
	private String businessUnitCode;
	private long managedByBUID;
	/**
	 * Defaults to 0 until set.
	 */
	private long stockRoomID;

	public int getBackOrdersInAvailableCalc() {
		return backOrdersInAvailableCalc;
	}

	public void setBackOrdersInAvailableCalc(int backOrdersInAvailableCalc) {
		this.backOrdersInAvailableCalc = backOrdersInAvailableCalc;
	}

	public String getBusinessUnitCode() {
		return businessUnitCode;
	}

	public void setBusinessUnitCode(String businessUnitCode) {
		this.businessUnitCode = businessUnitCode;
	}

	public long getManagedByBUID() {
		return managedByBUID;
	}

	public void setManagedByBUID(long managedByBUID) {
		this.managedByBUID = managedByBUID;
	}

	public void setStockRoomID(long stockRoomID) {
		this.stockRoomID = stockRoomID;
	}

}
