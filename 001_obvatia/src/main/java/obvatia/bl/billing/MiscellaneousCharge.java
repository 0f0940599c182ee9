/*
 * Persistent record of a one-off charge for a customer. It holds a description, quantity, price,
 * discount and amount, its tax and turnover groups, business unit, cost center and creation date,
 * the invoice that billed it and a cancelled flag. It only stores values, and no method derives
 * the amount from quantity, price and discount. Whoever edits one of these must keep the others
 * consistent.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.CustomerLink;
import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;

/**
 * MiscellaneousCharge entity.
 */
public class MiscellaneousCharge extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false; the accessor is getCancelled rather than isCancelled, which JavaBeans
     * still reads as the boolean property cancelled.
     */
    private boolean cancelled;

    private InvoiceHeader invoiceHeader;

    private CustomerLink customerLink;

    /**
     * amount and discount are doubles while quantity is an int, so a fractional quantity cannot be
     * held.
     */
    private double amount;
    private BusinessUnit businessUnit;
    /**
     * The cost center may be null, and nothing here ties it to the customer link.
     */
    private CostCenter costCenter;
    /**
     * A java.sql.Date stored as given, null until set.
     */
    private Date creationDate;
    private String description;
    private double discount;
    private double price;
    private int quantity;
    private TaxGroup taxGroup;
    private TurnoverGroup turnoverGroup;

    public MiscellaneousCharge() {
        super();
    }

    /**
     * Passes the id to PersistentObject; every field declared here starts at zero, false or null.
     */
    public MiscellaneousCharge(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    /** The customer the charge is invoiced to. */
    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    /** The invoice that billed the charge; null while not invoiced. */
    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        // Assigning a header does not change cancelled, and cancelling does not clear the header;
        // the two are set independently.
        this.invoiceHeader = invoiceHeader;
    }

    /** Whether the charge was cancelled. */
    public boolean getCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
