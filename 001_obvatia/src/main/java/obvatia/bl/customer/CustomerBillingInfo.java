/*
 * Holds a customer's billing settings as a plain persistent record: bank and SEPA details,
 * statement and invoice delivery choices, payment terms, finance charges, credit figures, form
 * layouts and the customers it links to. It has no logic of its own. Every getter returns the
 * stored field and every setter assigns it without checks, so callers must keep related fields
 * consistent. A new instance has zero for every number, false for every flag and null for every
 * reference except the invoice address. The two constructors differ only in passing an id to
 * PersistentObject.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.FormLayout;

public class CustomerBillingInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Bank details are kept as free-form strings in bankAccount, ibanno and creditCardInfo; none
	 * of the three is checked for format or kept in step with the others.
	 */
	private String bankAccount;
	/**
	 * The setters store the java.sql.Date reference itself, so a caller that later mutates that
	 * Date object changes this record too.
	 */
	private Date statementCutOffDate;
	private InvoiceFrequency statementFrequency;
	private ContactPerson contactPerson;
	// new billing information starts with an empty invoice address, which the customer screen fills
	private Address invoiceAddress = new Address();
	private int financeChargeDays;
	private PaymentTerms paymentTerms;
	/**
	 * The int fields here and below have no constants in this class, and their setters accept any
	 * int, zero and negatives included.
	 */
	private int payByCustomerType;
	private boolean consolidatedInvoice;
	/**
	 * sendInvoiceBy is stored apart from the email and fax flags; setting one never changes the
	 * others, so code that reads them must resolve any disagreement itself.
	 */
	private int sendInvoiceBy;
	private boolean sendInvoiceByEmail;
	private boolean sendInvoiceByFax;
	private int statementCopies;
	private int sendStatement;
	/**
	 * bankInstitution and laundryBankInstitution are two separate references that may point to the
	 * same BankInstitution or both be null.
	 */
	private BankInstitution bankInstitution;
	private BankInstitution laundryBankInstitution;
	private int printInvoice;
	/**
	 * customerRole is a byte, so a caller converting from int must cast, and values outside -128
	 * to 127 wrap silently.
	 */
	private byte customerRole;
	/**
	 * customer and payByCustomer are separate references; nothing stops them from naming the same
	 * customer, or payByCustomer from being null while payByCustomerType is set.
	 */
	private Customer customer;
	private int financeChargePutOn;
	private int generatePayment;
	private boolean statementPerCustomer;
	private FormLayout statementLayout;
	/**
	 * creditSqueezePerc and creditLimit are doubles with no range check, so negative values, NaN
	 * and infinity are all stored as given.
	 */
	private double creditSqueezePerc;
	private Customer payByCustomer;
	private double creditLimit;
	private boolean sendDirectInvoiceByEmail;
	private boolean sendDirectInvoiceByFax;
	private int district;
	private int statementFlagCode;
	private String profileNumber;
	/**
	 * Layouts are independent of their flags: consolidatedInvoice can be true with a null
	 * consolidatedInvoiceLayout, and statementPerCustomer can be true with a null statementLayout.
	 */
	private FormLayout consolidatedInvoiceLayout;
	private String extraname1;
	private String extraname2;
	private boolean sendStatementByEMail;
	private boolean sendStatementByFax;
	private boolean attachInvoiceCopies;
	private Employee collectionResponsible;
	private int delinquentMarkAfter;
	private boolean consolidatedReportInv;
	private String creditCardInfo;
	private String ibanno;
	private String sEPAAuthorizationNumber;
	/**
	 * sEPAEndDate may stay null, and nothing compares it with statementCutOffDate or ties it to
	 * sEPAAuthorizationNumber being set.
	 */
	private Date sEPAEndDate;

	/**
	 * Leaves the id to PersistentObject's no-argument constructor.
	 */
	public CustomerBillingInfo()
	{
	}

	/**
	 * Passes id straight to PersistentObject without checking it, so zero or a negative id is
	 * accepted at this point.
	 */
	public CustomerBillingInfo(long id)
	{
		super(id);
	}

	public String getBankAccount()
	{
		return bankAccount;
	}

	public void setBankAccount(String bankAccount)
	{
		this.bankAccount = bankAccount;
	}

	public Date getStatementCutOffDate()
	{
		return statementCutOffDate;
	}

	public void setStatementCutOffDate(Date statementCutOffDate)
	{
		this.statementCutOffDate = statementCutOffDate;
	}

	public InvoiceFrequency getStatementFrequency()
	{
		return statementFrequency;
	}

	public void setStatementFrequency(InvoiceFrequency statementFrequency)
	{
		this.statementFrequency = statementFrequency;
	}

	public ContactPerson getContactPerson()
	{
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson)
	{
		this.contactPerson = contactPerson;
	}

	/**
	 * Returns the live Address, not a copy, so edits by the caller change this record. After
	 * setInvoiceAddress(null) it returns null, since the default object only covers a new
	 * instance.
	 */
	public Address getInvoiceAddress()
	{
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress)
	{
		this.invoiceAddress = invoiceAddress;
	}

	public int getFinanceChargeDays()
	{
		return financeChargeDays;
	}

	public void setFinanceChargeDays(int financeChargeDays)
	{
		this.financeChargeDays = financeChargeDays;
	}

	public PaymentTerms getPaymentTerms()
	{
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms)
	{
		this.paymentTerms = paymentTerms;
	}

	public int getPayByCustomerType()
	{
		return payByCustomerType;
	}

	public void setPayByCustomerType(int payByCustomerType)
	{
		this.payByCustomerType = payByCustomerType;
	}

	public boolean isConsolidatedInvoice()
	{
		return consolidatedInvoice;
	}

	public void setConsolidatedInvoice(boolean consolidatedInvoice)
	{
		this.consolidatedInvoice = consolidatedInvoice;
	}

	public int getSendInvoiceBy()
	{
		return sendInvoiceBy;
	}

	public void setSendInvoiceBy(int sendInvoiceBy)
	{
		this.sendInvoiceBy = sendInvoiceBy;
	}

	public boolean isSendInvoiceByEmail()
	{
		return sendInvoiceByEmail;
	}

	public void setSendInvoiceByEmail(boolean sendInvoiceByEmail)
	{
		this.sendInvoiceByEmail = sendInvoiceByEmail;
	}

	public boolean isSendInvoiceByFax()
	{
		return sendInvoiceByFax;
	}

	public void setSendInvoiceByFax(boolean sendInvoiceByFax)
	{
		this.sendInvoiceByFax = sendInvoiceByFax;
	}

	public int getStatementCopies()
	{
		return statementCopies;
	}

	public void setStatementCopies(int statementCopies)
	{
		this.statementCopies = statementCopies;
	}

	public int getSendStatement()
	{
		return sendStatement;
	}

	public void setSendStatement(int sendStatement)
	{
		this.sendStatement = sendStatement;
	}

	public BankInstitution getBankInstitution()
	{
		return bankInstitution;
	}

	public void setBankInstitution(BankInstitution bankInstitution)
	{
		this.bankInstitution = bankInstitution;
	}

	public BankInstitution getLaundryBankInstitution()
	{
		return laundryBankInstitution;
	}

	public void setLaundryBankInstitution(BankInstitution laundryBankInstitution)
	{
		this.laundryBankInstitution = laundryBankInstitution;
	}

	public int getPrintInvoice()
	{
		return printInvoice;
	}

	public void setPrintInvoice(int printInvoice)
	{
		this.printInvoice = printInvoice;
	}

	public byte getCustomerRole()
	{
		return customerRole;
	}

	public void setCustomerRole(byte customerRole)
	{
		this.customerRole = customerRole;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	/**
	 * Only assigns this field and touches nothing on the Customer object, so any link from the
	 * customer back to this record must be set separately.
	 */
	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getFinanceChargePutOn()
	{
		return financeChargePutOn;
	}

	public void setFinanceChargePutOn(int financeChargePutOn)
	{
		this.financeChargePutOn = financeChargePutOn;
	}

	public int getGeneratePayment()
	{
		return generatePayment;
	}

	public void setGeneratePayment(int generatePayment)
	{
		this.generatePayment = generatePayment;
	}

	public boolean isStatementPerCustomer()
	{
		return statementPerCustomer;
	}

	public void setStatementPerCustomer(boolean statementPerCustomer)
	{
		this.statementPerCustomer = statementPerCustomer;
	}

	public FormLayout getStatementLayout()
	{
		return statementLayout;
	}

	public void setStatementLayout(FormLayout statementLayout)
	{
		this.statementLayout = statementLayout;
	}

	public double getCreditSqueezePerc()
	{
		return creditSqueezePerc;
	}

	public void setCreditSqueezePerc(double creditSqueezePerc)
	{
		this.creditSqueezePerc = creditSqueezePerc;
	}

	public Customer getPayByCustomer()
	{
		return payByCustomer;
	}

	public void setPayByCustomer(Customer payByCustomer)
	{
		this.payByCustomer = payByCustomer;
	}

	public double getCreditLimit()
	{
		return creditLimit;
	}

	public void setCreditLimit(double creditLimit)
	{
		this.creditLimit = creditLimit;
	}

	public boolean isSendDirectInvoiceByEmail()
	{
		return sendDirectInvoiceByEmail;
	}

	public void setSendDirectInvoiceByEmail(boolean sendDirectInvoiceByEmail)
	{
		this.sendDirectInvoiceByEmail = sendDirectInvoiceByEmail;
	}

	public boolean isSendDirectInvoiceByFax()
	{
		return sendDirectInvoiceByFax;
	}

	public void setSendDirectInvoiceByFax(boolean sendDirectInvoiceByFax)
	{
		this.sendDirectInvoiceByFax = sendDirectInvoiceByFax;
	}

	public int getDistrict()
	{
		return district;
	}

	public void setDistrict(int district)
	{
		this.district = district;
	}

	public int getStatementFlagCode()
	{
		return statementFlagCode;
	}

	public void setStatementFlagCode(int statementFlagCode)
	{
		this.statementFlagCode = statementFlagCode;
	}

	public String getProfileNumber()
	{
		return profileNumber;
	}

	public void setProfileNumber(String profileNumber)
	{
		this.profileNumber = profileNumber;
	}

	public FormLayout getConsolidatedInvoiceLayout()
	{
		return consolidatedInvoiceLayout;
	}

	public void setConsolidatedInvoiceLayout(FormLayout consolidatedInvoiceLayout)
	{
		this.consolidatedInvoiceLayout = consolidatedInvoiceLayout;
	}

	public String getExtraname1()
	{
		return extraname1;
	}

	public void setExtraname1(String extraname1)
	{
		this.extraname1 = extraname1;
	}

	public String getExtraname2()
	{
		return extraname2;
	}

	public void setExtraname2(String extraname2)
	{
		this.extraname2 = extraname2;
	}

	public boolean isSendStatementByEMail()
	{
		return sendStatementByEMail;
	}

	public void setSendStatementByEMail(boolean sendStatementByEMail)
	{
		this.sendStatementByEMail = sendStatementByEMail;
	}

	public boolean isSendStatementByFax()
	{
		return sendStatementByFax;
	}

	public void setSendStatementByFax(boolean sendStatementByFax)
	{
		this.sendStatementByFax = sendStatementByFax;
	}

	public boolean isAttachInvoiceCopies()
	{
		return attachInvoiceCopies;
	}

	public void setAttachInvoiceCopies(boolean attachInvoiceCopies)
	{
		this.attachInvoiceCopies = attachInvoiceCopies;
	}

	public Employee getCollectionResponsible()
	{
		return collectionResponsible;
	}

	public void setCollectionResponsible(Employee collectionResponsible)
	{
		this.collectionResponsible = collectionResponsible;
	}

	public int getDelinquentMarkAfter()
	{
		return delinquentMarkAfter;
	}

	public void setDelinquentMarkAfter(int delinquentMarkAfter)
	{
		this.delinquentMarkAfter = delinquentMarkAfter;
	}

	/**
	 * consolidatedReportInv is a separate flag from consolidatedInvoice; neither setter reads or
	 * changes the other.
	 */
	public boolean isConsolidatedReportInv()
	{
		return consolidatedReportInv;
	}

	public void setConsolidatedReportInv(boolean consolidatedReportInv)
	{
		this.consolidatedReportInv = consolidatedReportInv;
	}

	public String getCreditCardInfo()
	{
		return creditCardInfo;
	}

	public void setCreditCardInfo(String creditCardInfo)
	{
		this.creditCardInfo = creditCardInfo;
	}

	public String getIbanno()
	{
		return ibanno;
	}

	public void setIbanno(String ibanno)
	{
		this.ibanno = ibanno;
	}

	/**
	 * The SEPA number and end date are set independently; callers that need both must set both.
	 */
	public String getSEPAAuthorizationNumber()
	{
		return sEPAAuthorizationNumber;
	}

	public void setSEPAAuthorizationNumber(String sEPAAuthorizationNumber)
	{
		this.sEPAAuthorizationNumber = sEPAAuthorizationNumber;
	}

	public Date getSEPAEndDate()
	{
		return sEPAEndDate;
	}

	public void setSEPAEndDate(Date sEPAEndDate)
	{
		this.sEPAEndDate = sEPAEndDate;
	}
}
