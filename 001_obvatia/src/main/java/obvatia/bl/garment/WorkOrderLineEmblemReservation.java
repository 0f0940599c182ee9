/*
 * A persistent quantity of emblems reserved against one StockReservationPerGrade record. It holds
 * only the quantity and that reference, with plain getters and setters; unlike
 * WorkOrderLineReservation it keeps the quantity as an int and carries no work order line ID of
 * its own.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Work Order Line Emblem Reservation, a persistent object of the garment area.
 */
public class WorkOrderLineEmblemReservation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int quantity;
	private StockReservationPerGrade stockReservationPerGrade;

	public WorkOrderLineEmblemReservation() {
		super();
	}

	public WorkOrderLineEmblemReservation(long id) {
		super(id);
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

}
