/*
 * Links a PurchaseRequest to a StockReservationPerGrade with an allocated quantity, as a plain
 * record with accessors only. Both constructors defer to PersistentObject, and nothing here checks
 * the allocation against the request's own quantities.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Purchase Request Allocation, a persistent object of the garment area.
 */
public class PurchaseRequestAllocation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PurchaseRequest purchaseRequest;
	/**
	 * Any long is stored as given, 0 and negative included.
	 */
	private long qtyAllocated;
	private StockReservationPerGrade stockReservationPerGrade;

	public PurchaseRequestAllocation() {
		super();
	}

	public PurchaseRequestAllocation(long id) {
		super(id);
	}

	public void setPurchaseRequest(PurchaseRequest purchaseRequest) {
		this.purchaseRequest = purchaseRequest;
	}

	public void setQtyAllocated(long qtyAllocated) {
		this.qtyAllocated = qtyAllocated;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public long getQtyAllocated() {
		return qtyAllocated;
	}

	public PurchaseRequest getPurchaseRequest() {
		return purchaseRequest;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

}
