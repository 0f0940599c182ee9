/*
 * Persistent receivables transaction that holds its amounts (total, open, applied, total applied,
 * discount, tax), its type and an optional write-off type, and its bill-to and deliver-to customer
 * links. It also references its invoice, balance, remit batch, route, currency and any credit-card
 * transaction. A transaction can point to a parent ARTransaction object and, separately, record an
 * original transaction as a long. It keeps two lists, details and payments, that start empty.
 * Accessors store and return values unchanged and none recompute amountOpen or totalAppliedAmount,
 * so consistency between amounts rests on the code that sets them.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientLink;

/**
 * ARTransaction entity.
 */
public class ARTransaction extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private ARBalance arBalance;
    private ARTransactionType arTransactionType;
    /**
     * Plain int defaulting to 0; it is not computed from artransactionDate or any other field
     * here.
     */
    private int age;
    /**
     * Created empty so a new transaction returns a list rather than null. It is a raw ArrayList,
     * so any element type is accepted and readers must cast.
     */
    private ArrayList allARTransactionDetails = new ArrayList();
    private double amount;
    private double amountOpen;
    private double appliedAmount;
    private Date artransactionDate;
    /**
     * The field and its accessors spell LinK with a capital K, unlike delToCustomerLink, so code
     * that names this property must use that exact spelling.
     */
    private CustomerLink billToCustomerLinK;
    private BusinessUnit businessUnit;
    private ClientLink clientLink;
    private boolean commissionCalculated;
    private CreditCardTransaction creditCardTransaction;
    private Currency currency;
    /**
     * A String rather than a boolean or enum, so any text is accepted; nothing here limits it to
     * two values.
     */
    private String debitCredit;
    private CustomerLink delToCustomerLink;
    private double discount;
    private int exportStatus;
    private InvoiceHeader invoiceHeader;
    /**
     * Kept alongside the invoiceHeader reference but independent of it, so setting one does not
     * update the other.
     */
    private long invoiceNumber;
    /**
     * Boolean flag read through getIsOpen_YN. It is independent of amountOpen, so a transaction
     * whose open amount is 0.0 still reads as open until this setter changes it.
     */
    private boolean isOpen_YN;
    private int origin;
    /**
     * Records the original transaction as a long, separate from parentARTransaction, which holds
     * an object reference; setting one never updates the other.
     */
    private long originalArtransaction;
    /**
     * Same type as this class, so one transaction can reference another as its parent; it is null
     * on a new transaction.
     */
    private ARTransaction parentARTransaction;
    /**
     * Created empty, like allARTransactionDetails, so a new transaction has a non-null payments
     * list until setPayments is given null.
     */
    private ArrayList payments = new ArrayList();
    private int paymenttype;
    /**
     * Holds a BusinessUnit object despite the ID in its name, and is separate from the
     * businessUnit field, so the two can name different units.
     */
    private BusinessUnit processBusinessUnitID;
    private String remark;
    private RemitBatch remitBatch;
    private String remitIdentification;
    private Route route;
    private double taxAmount;
    private double totalAppliedAmount;
    /**
     * Same type as arTransactionType but a separate field, so a transaction carries its own type
     * and a second type under writeOff; it is null when none is set.
     */
    private ARTransactionType writeOff;

    public ARTransaction() {
        super();
    }

    public ARTransaction(long id) {
        // Passes the id directly to the PersistentObject constructor; the two lists are still
        // created by their field initializers.
        super(id);
    }

    public ARBalance getARBalance() {
        return arBalance;
    }

    public void setARBalance(ARBalance arBalance) {
        this.arBalance = arBalance;
    }

    public ARTransactionType getARTransactionType() {
        return arTransactionType;
    }

    public void setARTransactionType(ARTransactionType arTransactionType) {
        this.arTransactionType = arTransactionType;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public ArrayList getAllARTransactionDetails() {
        return allARTransactionDetails;
    }

    public void setAllARTransactionDetails(ArrayList allARTransactionDetails) {
        // Replaces the list reference rather than copying into it, so the caller's list becomes
        // shared and passing null makes the getter return null.
        this.allARTransactionDetails = allARTransactionDetails;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmountOpen() {
        return amountOpen;
    }

    public void setAmountOpen(double amountOpen) {
        this.amountOpen = amountOpen;
    }

    public double getAppliedAmount() {
        return appliedAmount;
    }

    public void setAppliedAmount(double appliedAmount) {
        this.appliedAmount = appliedAmount;
    }

    public Date getArtransactionDate() {
        return artransactionDate;
    }

    public void setArtransactionDate(Date artransactionDate) {
        this.artransactionDate = artransactionDate;
    }

    public CustomerLink getBillToCustomerLinK() {
        return billToCustomerLinK;
    }

    public void setBillToCustomerLinK(CustomerLink billToCustomerLinK) {
        this.billToCustomerLinK = billToCustomerLinK;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public ClientLink getClientLink() {
        return clientLink;
    }

    public void setClientLink(ClientLink clientLink) {
        this.clientLink = clientLink;
    }

    public boolean isCommissionCalculated() {
        return commissionCalculated;
    }

    public void setCommissionCalculated(boolean commissionCalculated) {
        this.commissionCalculated = commissionCalculated;
    }

    public CreditCardTransaction getCreditCardTransaction() {
        return creditCardTransaction;
    }

    public void setCreditCardTransaction(CreditCardTransaction creditCardTransaction) {
        this.creditCardTransaction = creditCardTransaction;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public CustomerLink getDelToCustomerLink() {
        return delToCustomerLink;
    }

    public void setDelToCustomerLink(CustomerLink delToCustomerLink) {
        this.delToCustomerLink = delToCustomerLink;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public int getExportStatus() {
        return exportStatus;
    }

    public void setExportStatus(int exportStatus) {
        this.exportStatus = exportStatus;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public boolean getIsOpen_YN() {
        return isOpen_YN;
    }

    public void setIsOpen_YN(boolean isOpen_YN) {
        this.isOpen_YN = isOpen_YN;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public long getOriginalArtransaction() {
        return originalArtransaction;
    }

    public void setOriginalArtransaction(long originalArtransaction) {
        this.originalArtransaction = originalArtransaction;
    }

    public ARTransaction getParentARTransaction() {
        return parentARTransaction;
    }

    public void setParentARTransaction(ARTransaction parentARTransaction) {
        this.parentARTransaction = parentARTransaction;
    }

    public ArrayList getPayments() {
        return payments;
    }

    /**
     * Same sharing as setAllARTransactionDetails: the given list is kept as is, and null replaces
     * the initial empty list.
     */
    public void setPayments(ArrayList payments) {
        this.payments = payments;
    }

    public int getPaymenttype() {
        return paymenttype;
    }

    public void setPaymenttype(int paymenttype) {
        this.paymenttype = paymenttype;
    }

    public BusinessUnit getProcessBusinessUnitID() {
        return processBusinessUnitID;
    }

    public void setProcessBusinessUnitID(BusinessUnit processBusinessUnitID) {
        this.processBusinessUnitID = processBusinessUnitID;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public RemitBatch getRemitBatch() {
        return remitBatch;
    }

    public void setRemitBatch(RemitBatch remitBatch) {
        this.remitBatch = remitBatch;
    }

    public String getRemitIdentification() {
        return remitIdentification;
    }

    public void setRemitIdentification(String remitIdentification) {
        this.remitIdentification = remitIdentification;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public double getTotalAppliedAmount() {
        return totalAppliedAmount;
    }

    public void setTotalAppliedAmount(double totalAppliedAmount) {
        this.totalAppliedAmount = totalAppliedAmount;
    }

    public ARTransactionType getWriteOff() {
        return writeOff;
    }

    public void setWriteOff(ARTransactionType writeOff) {
        this.writeOff = writeOff;
    }
}
