/*
 * Describes a client invoice category on top of PersistentObjectDesc: a code, an active flag, a
 * minimum invoice weight and amount, a credit squeeze percentage, a label count, an invoiceTo
 * code, payment terms and a business unit. Every member stores or returns its field unchanged, and
 * nothing checks ranges or consistency between them.
 */
package obvatia.bl.pwb;

import obvatia.bl.customer.PaymentTerms;

import obvatia.bl.PersistentObjectDesc;

public class ClientInvoiceCategory extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public ClientInvoiceCategory() {
		super();
	}

	public ClientInvoiceCategory(long id) {
		this();
		setID(id);
	}

	/**
	 * The minimum weight is an int while the minimum amount is a double; both default to 0 and
	 * neither is enforced by this class.
	 */
	private int minimumInvoiceWeight;
	/**
	 * An int code whose meaning is not defined here.
	 */
	private int invoiceTo;

	public int getMinimumInvoiceWeight() {
		return minimumInvoiceWeight;
	}

	public void setMinimumInvoiceWeight(int minimumInvoiceWeight) {
		this.minimumInvoiceWeight = minimumInvoiceWeight;
	}

	public int getInvoiceTo() {
		return invoiceTo;
	}

	public void setInvoiceTo(int invoiceTo) {
		this.invoiceTo = invoiceTo;
	}

	private String code;
	private boolean active;
	private int invoiceLabels;

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setInvoiceLabels(int invoiceLabels) {
		this.invoiceLabels = invoiceLabels;
	}

	private double minInvoiceAmount;

	public double getMinInvoiceAmount() {
		return minInvoiceAmount;
	}

	public void setMinInvoiceAmount(double minInvoiceAmount) {
		this.minInvoiceAmount = minInvoiceAmount;
	}

	/**
	 * Held as a whole-number percentage, with no bound applied to it.
	 */
	private int creditSqueezePerc;
	private PaymentTerms paymentTerms;
	/**
	 * Fully qualified here, although it is the same BusinessUnit type the note classes import.
	 */
	private obvatia.bl.plant.BusinessUnit businessUnit;

	public int getCreditSqueezePerc() {
		return creditSqueezePerc;
	}

	public void setCreditSqueezePerc(int creditSqueezePerc) {
		this.creditSqueezePerc = creditSqueezePerc;
	}

	public PaymentTerms getPaymentTerms() {
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public obvatia.bl.plant.BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(obvatia.bl.plant.BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getCode() {
		return code;
	}

	public int getInvoiceLabels() {
		return invoiceLabels;
	}

}
