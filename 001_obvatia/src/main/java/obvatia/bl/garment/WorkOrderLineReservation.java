/*
 * A persistent reservation of stock for a work order line, linked to a StockReservationPerGrade
 * record, with a quantity, a sequence number and a stocktype value. Its getters and setters store
 * and return the values as given.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Work Order Line Reservation, a persistent object of the garment area.
 */
public class WorkOrderLineReservation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long quantity;
	private long sequenceNumber;
	private StockReservationPerGrade stockReservationPerGrade;
	private int stocktype;
	/**
	 * The line is kept by its ID, not as a WorkOrderLine reference as the preparation and emblem
	 * records keep it, so only the ID of the line can be reached from here.
	 */
	private long workOrderLineID;

	public WorkOrderLineReservation() {
		super();
	}

	public WorkOrderLineReservation(long id) {
		super(id);
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public int getStocktype() {
		return stocktype;
	}

	public void setStocktype(int stocktype) {
		this.stocktype = stocktype;
	}

	public long getWorkOrderLineID() {
		return workOrderLineID;
	}

	public void setWorkOrderLineID(long workOrderLineID) {
		this.workOrderLineID = workOrderLineID;
	}

}
