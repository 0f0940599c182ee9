/*
 * Holds four fields behind plain accessors, and both constructors defer to PersistentObject.
 * Nothing ties the quantity here to the quantities held on the line or on the movement, so callers
 * keep them consistent.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * The link of a stock movement to the purchase order line it received (or returned) goods for,
 * with the quantity and the delivery note number of the supplier.
 */
public class PurchaseOrderStockTransaction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StockTransaction stockTransaction;
	private PurchaseOrderLine purchaseOrderLine;
	/**
	 * Any int is stored as given, zero and negative included; no sign convention is applied here.
	 */
	private int quantity;
	/**
	 * Null until set; the string is kept as passed, with no trimming or format check.
	 */
	private String supplierDelNoteNumber;

	public PurchaseOrderStockTransaction() {
		super();
	}

	public PurchaseOrderStockTransaction(long id) {
		super(id);
	}

	public StockTransaction getStockTransaction() {
		return stockTransaction;
	}

	public void setStockTransaction(StockTransaction stockTransaction) {
		this.stockTransaction = stockTransaction;
	}

	public PurchaseOrderLine getPurchaseOrderLine() {
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getSupplierDelNoteNumber() {
		return supplierDelNoteNumber;
	}

	public void setSupplierDelNoteNumber(String supplierDelNoteNumber) {
		this.supplierDelNoteNumber = supplierDelNoteNumber;
	}
}
