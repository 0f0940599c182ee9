/*
 * Carries receivables aging figures as a plain Serializable value: one amount for each bucket
 * named current, 30, 60, 90 and 120, an unapplied amount, and the earliest due date. It does not
 * extend PersistentObject, so it has no id. Nothing here sums the buckets or checks the date.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.sql.Date;

/**
 * ARAgingControlDTO.
 */
public class ARAgingControlDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private double amount120;
    private double amount30;
    private double amount60;
    private double amount90;
    private double amountCurrent;
    private double amountUnapplied;
    private Date dueDateMin;

    /**
     * Leaves every amount at 0.0 and dueDateMin null, so a caller that sets only some buckets
     * reads zeros, not nulls, for the rest.
     */
    public ARAgingControlDTO() {
    }

    public double getAmount120() {
        return amount120;
    }

    public void setAmount120(double amount120) {
        this.amount120 = amount120;
    }

    public double getAmount30() {
        return amount30;
    }

    public void setAmount30(double amount30) {
        this.amount30 = amount30;
    }

    public double getAmount60() {
        return amount60;
    }

    public void setAmount60(double amount60) {
        this.amount60 = amount60;
    }

    public double getAmount90() {
        return amount90;
    }

    public void setAmount90(double amount90) {
        this.amount90 = amount90;
    }

    public double getAmountCurrent() {
        return amountCurrent;
    }

    public void setAmountCurrent(double amountCurrent) {
        this.amountCurrent = amountCurrent;
    }

    public double getAmountUnapplied() {
        return amountUnapplied;
    }

    public void setAmountUnapplied(double amountUnapplied) {
        this.amountUnapplied = amountUnapplied;
    }

    public Date getDueDateMin() {
        return dueDateMin;
    }

    public void setDueDateMin(Date dueDateMin) {
        this.dueDateMin = dueDateMin;
    }
}
