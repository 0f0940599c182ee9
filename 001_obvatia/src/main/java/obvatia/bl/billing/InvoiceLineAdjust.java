/*
 * Describes one adjustment as a date range, a whole-number quantity and a reason code, stored in a
 * plain persistent entity with getters and setters only.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;

/**
 * InvoiceLineAdjust entity.
 */
public class InvoiceLineAdjust extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * java.sql.Date values; nothing checks that startDate comes before endDate or that either is
     * non-null.
     */
    private Date endDate;
    /**
     * A long, so the quantity is whole, unlike the double quantities on InvoiceLine.
     */
    private long quantity;
    private ReasonCode reasonCode;
    private Date startDate;

    public InvoiceLineAdjust() {
        super();
    }

    public InvoiceLineAdjust(long id) {
        super(id);
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
