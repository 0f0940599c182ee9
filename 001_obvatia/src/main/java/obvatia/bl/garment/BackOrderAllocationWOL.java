/*
 * Allocates a quantity of stock to a back order execution of a work order line. It ties that
 * execution to a stock reservation per grade and orders allocations by sequence number. A stock
 * type code sits alongside, and the class only stores these values.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Back Order Allocation WOL, a persistent object of the garment area.
 */
public class BackOrderAllocationWOL extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Back-reference to the owning execution; this class does not register itself in any
	 * collection there.
	 */
	private BackOrderExecutionWOL backOrderExecutionWOL;
	/**
	 * Defaults to 0 and is not checked against the reservation's available amount.
	 */
	private int quantityAllocated;
	private int sequenceNumber;
	private StockReservationPerGrade stockReservationPerGrade;
	/**
	 * An int code defaulting to 0, stored without validation.
	 */
	private int stockType;

	public BackOrderAllocationWOL() {
		super();
	}

	public BackOrderAllocationWOL(long id) {
		super(id);
	}

	public void setBackOrderExecutionWOL(BackOrderExecutionWOL backOrderExecutionWOL) {
		this.backOrderExecutionWOL = backOrderExecutionWOL;
	}

	public int getQuantityAllocated() {
		return quantityAllocated;
	}

	public void setQuantityAllocated(int quantityAllocated) {
		this.quantityAllocated = quantityAllocated;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public BackOrderExecutionWOL getBackOrderExecutionWOL() {
		return backOrderExecutionWOL;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public int getStockType() {
		return stockType;
	}

}
