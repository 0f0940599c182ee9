/*
 * Holds one finance charge: its amount due, percentage, cut-off date, processing date and the
 * customer link it is for, with plain getters and setters and nothing derived. The id constructor
 * hands the key to PersistentObject; the no-argument one leaves that to the superclass.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;

/**
 * FinanceCharge entity.
 */
public class FinanceCharge extends PersistentObject {
    /**
     * Fixed serialization version, so serialized instances stay readable as long as the fields are
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stored as set; nothing in this class computes it from percentage.
     */
    private double amountDue;
    private Date cutOffDate;
    private Date dateProcessed;
    private double percentage;
    private CustomerLink customerLink;

    public FinanceCharge() {
        super();
    }

    /**
     * Builds the entity for an existing key; all other fields start at zero or null.
     */
    public FinanceCharge(long id) {
        super(id);
    }

    public double getAmountDue() {
        return amountDue;
    }

    public void setAmountDue(double amountDue) {
        this.amountDue = amountDue;
    }

    public Date getCutOffDate() {
        return cutOffDate;
    }

    public void setCutOffDate(Date cutOffDate) {
        this.cutOffDate = cutOffDate;
    }

    public Date getDateProcessed() {
        return dateProcessed;
    }

    public void setDateProcessed(Date dateProcessed) {
        this.dateProcessed = dateProcessed;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    /** The debtor the finance charge is for. */
    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }
}
