/*
 * A persistent record that ties a delivered count to a wearer inventory, a day and, once billing
 * has run, an invoice header. Every member is a plain getter or setter, with no checks.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;

/**
 * A quantity delivered for a wearer inventory on a day, invoiced once an invoice is recorded on it.
 */
public class DeliveredQtyPerInventory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Held by reference and null until set.
	 */
	private WearerInventory wearerInventory;
	private Date deliveryDate;
	/**
	 * An int stored without checks, so zero or negative counts are kept as given.
	 */
	private int quantity;
	/**
	 * Stays null until setInvoiceHeader is called, so a null value marks a delivery that has not
	 * been billed yet.
	 */
	private InvoiceHeader invoiceHeader;

	public DeliveredQtyPerInventory() {
		super();
	}

	public DeliveredQtyPerInventory(long id) {
		super(id);
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}
}
