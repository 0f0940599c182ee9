/*
 * An InvoiceAppendix with a customer's own code, description, frequency and last printed date. The
 * customer is held as a plain long id, not a Customer reference, so it reads 0 until set.
 */
package obvatia.bl.billing;

import java.sql.Date;

/**
 * CustomerInvoiceAppendix entity.
 */
public class CustomerInvoiceAppendix extends InvoiceAppendix {
    private static final long serialVersionUID = 1L;

    private String code;
    private long customerID;
    private String description;
    /**
     * Stored as given; no method here reads it or checks its range.
     */
    private int frequency;
    /**
     * Null until set; nothing in this class updates it when an appendix is printed.
     */
    private Date lastPrintedDate;

    public CustomerInvoiceAppendix() {
        super();
    }

    public CustomerInvoiceAppendix(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public Date getLastPrintedDate() {
        return lastPrintedDate;
    }

    public void setLastPrintedDate(Date lastPrintedDate) {
        this.lastPrintedDate = lastPrintedDate;
    }
}
