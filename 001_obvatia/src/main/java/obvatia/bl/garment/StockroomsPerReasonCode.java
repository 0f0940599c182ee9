/*
 * Holds a business unit with a default stock room and a flag for whether that stock room is fixed,
 * as plain references and a boolean.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * Stockrooms Per Reason Code, a persistent object of the garment area.
 */
public class StockroomsPerReasonCode extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private StockRoom defaultStockRoom;
	/**
	 * Stored apart from defaultStockRoom, so the flag can be true while no default stock room is
	 * set; nothing here checks the pair.
	 */
	private boolean fixedStockRoom;

	public StockroomsPerReasonCode() {
		super();
	}

	public StockroomsPerReasonCode(long id) {
		super(id);
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public StockRoom getDefaultStockRoom() {
		return defaultStockRoom;
	}

	public void setDefaultStockRoom(StockRoom defaultStockRoom) {
		this.defaultStockRoom = defaultStockRoom;
	}

	public boolean isFixedStockRoom() {
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom) {
		this.fixedStockRoom = fixedStockRoom;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

}
