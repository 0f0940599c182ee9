/*
 * Applies a special charge to one client delivery note. It links the note and the
 * ClientInvoiceCategoryCharge being applied, and holds a quantity, a price, an optional price
 * shown on the note, a cost center and an invoice line. Values are stored and returned unchanged;
 * nothing multiplies quantity by price or reads the charge's amounts here.
 */
package obvatia.bl.pwb;

import obvatia.bl.billing.InvoiceLine;

import obvatia.bl.customer.CostCenter;

import obvatia.bl.PersistentObject;

public class ClientDeliveryNoteSpecCharge extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ClientDeliveryNoteSpecCharge() {
		super();
	}

	public ClientDeliveryNoteSpecCharge(long id) {
		this();
		setID(id);
	}

	private ClientDeliveryNote clientDeliveryNote;
	/**
	 * The charge can give a date-dependent amount through getActiveAmount, but this record keeps
	 * its own price and does not call it.
	 */
	private ClientInvoiceCategoryCharge specialCharge;
	private int quantity;
	/**
	 * A primitive double that defaults to 0, while priceOnDelNote is a nullable Double, so only
	 * the price on the note can be absent.
	 */
	private double price;
	private Double priceOnDelNote;
	private CostCenter costCenter;

	public ClientDeliveryNote getClientDeliveryNote() {
		return clientDeliveryNote;
	}

	public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) {
		this.clientDeliveryNote = clientDeliveryNote;
	}

	public ClientInvoiceCategoryCharge getSpecialCharge() {
		return specialCharge;
	}

	public void setSpecialCharge(ClientInvoiceCategoryCharge specialCharge) {
		this.specialCharge = specialCharge;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Double getPriceOnDelNote() {
		return priceOnDelNote;
	}

	public void setPriceOnDelNote(Double priceOnDelNote) {
		this.priceOnDelNote = priceOnDelNote;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	private InvoiceLine invoiceLine;

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

}
