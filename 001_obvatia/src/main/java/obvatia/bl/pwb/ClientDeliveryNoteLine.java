/*
 * Holds one line of a client delivery note: the article, given by product, size definition and
 * finishing method, with four separate counters for items counted and scanned going in and out. It
 * also holds two prices and billing links such as the invoice line, cost center and invoice
 * business unit. Every member stores or returns its field unchanged, and no quantity is derived
 * from another.
 */
package obvatia.bl.pwb;

import obvatia.bl.plant.BusinessUnit;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import obvatia.bl.PersistentObject;

public class ClientDeliveryNoteLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ClientDeliveryNoteLine() {
		super();
	}

	public ClientDeliveryNoteLine(long id) {
		this();
		setID(id);
	}

	/**
	 * The scanned and counted quantities are kept apart for each direction and default to 0;
	 * nothing here checks that they agree or are non-negative.
	 */
	private int qtyScannedOut;
	private int qtyCountedOut;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private int qtyCountedIn;
	private int qtyScannedIn;
	/**
	 * Both prices are boxed Doubles, so either may be null when no price is known, unlike the
	 * primitive price of ClientDeliveryNoteSpecCharge.
	 */
	private Double price;
	private Double priceOnDelNote;
	/**
	 * A back reference to the owning note; ClientDeliveryNote.addClientDeliveryNoteLine does not
	 * fill it, so it has to be set separately.
	 */
	private ClientDeliveryNote clientDeliveryNote;
	private int origin;
	private InvoiceLine invoiceLine;
	/**
	 * A plain flag that is false by default and not read by anything in this class.
	 */
	private boolean noDepartmentBudget;
	private CostCenter costCenter;
	private BusinessUnit invoiceBusinessUnit;
	/**
	 * An int rather than a boolean, and its codes are not interpreted here.
	 */
	private int selfPayment;

	public int getQtyScannedOut() {
		return qtyScannedOut;
	}

	public void setQtyScannedOut(int qtyScannedOut) {
		this.qtyScannedOut = qtyScannedOut;
	}

	public int getQtyCountedOut() {
		return qtyCountedOut;
	}

	public void setQtyCountedOut(int qtyCountedOut) {
		this.qtyCountedOut = qtyCountedOut;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getQtyCountedIn() {
		return qtyCountedIn;
	}

	public void setQtyCountedIn(int qtyCountedIn) {
		this.qtyCountedIn = qtyCountedIn;
	}

	public int getQtyScannedIn() {
		return qtyScannedIn;
	}

	public void setQtyScannedIn(int qtyScannedIn) {
		this.qtyScannedIn = qtyScannedIn;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getPriceOnDelNote() {
		return priceOnDelNote;
	}

	public void setPriceOnDelNote(Double priceOnDelNote) {
		this.priceOnDelNote = priceOnDelNote;
	}

	public ClientDeliveryNote getClientDeliveryNote() {
		return clientDeliveryNote;
	}

	public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) {
		this.clientDeliveryNote = clientDeliveryNote;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public boolean isNoDepartmentBudget() {
		return noDepartmentBudget;
	}

	public void setNoDepartmentBudget(boolean noDepartmentBudget) {
		this.noDepartmentBudget = noDepartmentBudget;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public int getSelfPayment() {
		return selfPayment;
	}

	public void setSelfPayment(int selfPayment) {
		this.selfPayment = selfPayment;
	}

}
