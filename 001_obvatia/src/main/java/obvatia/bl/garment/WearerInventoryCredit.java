/*
 * Carries one credited wearer-inventory entry as a plain mutable bean. It holds an amount and a
 * quantity, a return date, the cost center, an invoice header, a loss-charge invoice line, and the
 * wearer inventory it belongs to, which it keeps only as a numeric ID. Every accessor stores or
 * returns the value exactly as given, with no checks, so keeping the fields consistent is left to
 * the callers.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;

/**
 * Wearer Inventory Credit, a persistent object of the garment area.
 */
public class WearerInventoryCredit extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Amount and quantity are set separately; nothing here derives the amount from the quantity or
	 * checks either sign.
	 */
	private double amount;
	private CostCenter costCenter;
	private InvoiceHeader invoiceHeader;
	private InvoiceLineProduct lossChargeInvoiceLine;
	private int quantity;
	private Date returnDate;
	/**
	 * The wearer inventory is referenced by key alone and no object is held for it, so this reads
	 * 0 until setWearerInventoryID is called.
	 */
	private long wearerInventoryID;

	public WearerInventoryCredit() {
		super();
	}

	public WearerInventoryCredit(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public void setLossChargeInvoiceLine(InvoiceLineProduct lossChargeInvoiceLine) {
		this.lossChargeInvoiceLine = lossChargeInvoiceLine;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public Date getReturnDate() {
		return returnDate;
	}

	public void setReturnDate(Date returnDate) {
		this.returnDate = returnDate;
	}

	public void setWearerInventoryID(long wearerInventoryID) {
		this.wearerInventoryID = wearerInventoryID;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public InvoiceLineProduct getLossChargeInvoiceLine() {
		return lossChargeInvoiceLine;
	}

	public long getWearerInventoryID() {
		return wearerInventoryID;
	}

}
