/*
 * Links a stock room to an OOSAction and an OOSRestriction, three references held and returned
 * without checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Stockroom OOSActions, a persistent object of the garment area.
 */
public class StockroomOOSActions extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Each reference is null until its setter is called, and nothing requires all three to be set
	 * together.
	 */
	private OOSAction oOSAction;
	private OOSRestriction oOSRestriction;
	private StockRoom stockRoom;

	public StockroomOOSActions() {
		super();
	}

	public StockroomOOSActions(long id) {
		super(id);
	}

	public OOSAction getOOSAction() {
		return oOSAction;
	}

	public void setOOSAction(OOSAction oOSAction) {
		this.oOSAction = oOSAction;
	}

	public OOSRestriction getOOSRestriction() {
		return oOSRestriction;
	}

	public void setOOSRestriction(OOSRestriction oOSRestriction) {
		this.oOSRestriction = oOSRestriction;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

}
