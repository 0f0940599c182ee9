/*
 * Allocates a quantity of stock to a back order execution of a work order line emblem (WOLE). It
 * ties that execution to a stock reservation per grade, orders allocations by sequence number and
 * keeps a stock type code. Its fields match BackOrderAllocationWOL, except that it points to a
 * BackOrderExecutionWOLE.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Back Order Allocation WOLE, a persistent object of the garment area.
 */
public class BackOrderAllocationWOLE extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Back-reference to the owning execution; setting it does not add this allocation to that
	 * execution.
	 */
	private BackOrderExecutionWOLE backOrderExecutionWOLE;
	/**
	 * Defaults to 0; no check ties it to the reservation's quantity.
	 */
	private int quantityAllocated;
	private int sequenceNumber;
	private StockReservationPerGrade stockReservationPerGrade;
	/**
	 * An int code defaulting to 0, stored as given.
	 */
	private int stockType;

	public BackOrderAllocationWOLE() {
		super();
	}

	public BackOrderAllocationWOLE(long id) {
		super(id);
	}

	public void setBackOrderExecutionWOLE(BackOrderExecutionWOLE backOrderExecutionWOLE) {
		this.backOrderExecutionWOLE = backOrderExecutionWOLE;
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

	public BackOrderExecutionWOLE getBackOrderExecutionWOLE() {
		return backOrderExecutionWOLE;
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
