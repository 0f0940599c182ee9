/*
 * A serializable holder for one stock reservation per grade row: the customer, product, size
 * definition, stock definition and reservation IDs, the stock, reserved and minimum new
 * quantities, and whether the customer owns the stock, each with a plain getter and setter. It
 * holds no logic, and nothing here relates the quantities to one another.
 */
package obvatia.bl.garment;

import java.io.Serializable;

/**
 * DTOStock Reservation Per Grade For Replenishment, a persistent object of the garment area.
 */
public class DTOStockReservationPerGradeForReplenishment implements Serializable {

	/**
	 * Pins the serialization version, so adding or removing fields does not by itself make older
	 * serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All fields are primitives, so an ID or quantity that was never set reads as 0 and
	 * customerOwned as false, which can't be told apart from a stored 0 or false.
	 */
	private long customerID;
	private boolean customerOwned;
	private long minQtyNew;
	private long productID;
	private long qtyOnStock;
	private long qtyReserved;
	private long sizeDefinitionID;
	private long stockDefinitionPerItemID;
	private long stockReservationPerGradeID;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public long getMinQtyNew() {
		return minQtyNew;
	}

	public void setMinQtyNew(long minQtyNew) {
		this.minQtyNew = minQtyNew;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getQtyOnStock() {
		return qtyOnStock;
	}

	public void setQtyOnStock(long qtyOnStock) {
		this.qtyOnStock = qtyOnStock;
	}

	public long getQtyReserved() {
		return qtyReserved;
	}

	public void setQtyReserved(long qtyReserved) {
		this.qtyReserved = qtyReserved;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getStockDefinitionPerItemID() {
		return stockDefinitionPerItemID;
	}

	public void setStockDefinitionPerItemID(long stockDefinitionPerItemID) {
		this.stockDefinitionPerItemID = stockDefinitionPerItemID;
	}

	public long getStockReservationPerGradeID() {
		return stockReservationPerGradeID;
	}

	public void setStockReservationPerGradeID(long stockReservationPerGradeID) {
		this.stockReservationPerGradeID = stockReservationPerGradeID;
	}

}
