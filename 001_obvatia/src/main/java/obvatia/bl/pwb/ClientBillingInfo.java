/*
 * Billing details of a client: invoice category, where and how invoices are sent, payment type,
 * bank institutions and account data, insurance company and policy, debtor number, free labels,
 * and whether excess amounts are appended. All members are plain accessors with no checks. The id
 * constructor runs the no-argument constructor before setID.
 */
package obvatia.bl.pwb;

import obvatia.bl.billing.BankInstitution;

import obvatia.bl.PersistentObject;

public class ClientBillingInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ClientBillingInfo() {
		super();
	}

	public ClientBillingInfo(long id) {
		this();
		setID(id);
	}

	private ClientInvoiceCategory invoiceCategory;
	/**
	 * Held as a byte code, so it is limited to -128 to 127 and reads 0 until set, and this class
	 * gives the values no meaning.
	 */
	private byte sendInvoiceTo;
	private int paymentType;
	private BankInstitution bankInstitution;
	/**
	 * Stored as given, with no format check here; bankAccount near the end of the class is a
	 * separate field.
	 */
	private String ibanNumber;
	/**
	 * A second bank institution beside bankInstitution, and the two fields are independent and
	 * never compared.
	 */
	private BankInstitution laundryBankInstitution;
	private String insurancePolicyNumber;
	private byte invoiceAppendExcessAmounts;
	/**
	 * The insurer is held as a Customer rather than a type of its own, referenced as given.
	 */
	private obvatia.bl.customer.Customer insuranceCompany;
	/**
	 * An int, so debtor number 0 cannot be told apart from a number that was never set.
	 */
	private int debtorNr;

	public void setInvoiceCategory(ClientInvoiceCategory invoiceCategory) {
		this.invoiceCategory = invoiceCategory;
	}

	public byte getSendInvoiceTo() {
		return sendInvoiceTo;
	}

	public void setSendInvoiceTo(byte sendInvoiceTo) {
		this.sendInvoiceTo = sendInvoiceTo;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public BankInstitution getBankInstitution() {
		return bankInstitution;
	}

	public void setBankInstitution(BankInstitution bankInstitution) {
		this.bankInstitution = bankInstitution;
	}

	public String getIbanNumber() {
		return ibanNumber;
	}

	public void setIbanNumber(String ibanNumber) {
		this.ibanNumber = ibanNumber;
	}

	public BankInstitution getLaundryBankInstitution() {
		return laundryBankInstitution;
	}

	public void setLaundryBankInstitution(BankInstitution laundryBankInstitution) {
		this.laundryBankInstitution = laundryBankInstitution;
	}

	public String getInsurancePolicyNumber() {
		return insurancePolicyNumber;
	}

	public void setInsurancePolicyNumber(String insurancePolicyNumber) {
		this.insurancePolicyNumber = insurancePolicyNumber;
	}

	public byte getInvoiceAppendExcessAmounts() {
		return invoiceAppendExcessAmounts;
	}

	public void setInvoiceAppendExcessAmounts(byte invoiceAppendExcessAmounts) {
		this.invoiceAppendExcessAmounts = invoiceAppendExcessAmounts;
	}

	public obvatia.bl.customer.Customer getInsuranceCompany() {
		return insuranceCompany;
	}

	public void setInsuranceCompany(obvatia.bl.customer.Customer insuranceCompany) {
		this.insuranceCompany = insuranceCompany;
	}

	public int getDebtorNr() {
		return debtorNr;
	}

	public void setDebtorNr(int debtorNr) {
		this.debtorNr = debtorNr;
	}

	private int sendInvoiceBy;
	private int labelsFreeOfCharge;
	private String bankAccount;

	public int getSendInvoiceBy() {
		return sendInvoiceBy;
	}

	public void setSendInvoiceBy(int sendInvoiceBy) {
		this.sendInvoiceBy = sendInvoiceBy;
	}

	public ClientInvoiceCategory getInvoiceCategory() {
		return invoiceCategory;
	}

	public int getLabelsFreeOfCharge() {
		return labelsFreeOfCharge;
	}

	public void setLabelsFreeOfCharge(int labelsFreeOfCharge) {
		this.labelsFreeOfCharge = labelsFreeOfCharge;
	}

	public String getBankAccount() {
		return bankAccount;
	}

	public void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}

}
