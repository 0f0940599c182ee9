/*
 * Holds the settings of a special charge: its code, fixed-amount flag, frequency, bounds and the
 * invoice line types it applies to. It also holds an old and a new amount and percentage that
 * switch over at a start date. Most members only read or write a field. The logic lies in
 * getActiveAmount and getActivePercentage, which choose old or new by comparing a date with
 * startDate, and in dependsOnInvoiceAmount, which reads the -999 marker of the two invoice amount
 * bounds.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

/**
 * SpecialCharge entity.
 */
public class SpecialCharge extends PersistentObjectDesc {
    private static final long serialVersionUID = 1L;

    private String code;
    private boolean fixedAmount;
    private int frequency;
    private boolean hasMaxim;
    private boolean hasMinim;
    private boolean includeInInvoiceMinimum;
    /**
     * Starts as an empty list, so a new charge never returns null here unless a caller passes null
     * to the setter. The getter hands out this same list, so changes made through it change the
     * charge.
     */
    private ArrayList invoiceLineTypes = new ArrayList();
    // the invoice amounts between which a fixed charge is invoiced; -999 when not set
    private double maxInvoiceAmount = -999;
    private double maximumAmount;
    /**
     * Uses the same -999 marker as maxInvoiceAmount; any other value, 0 included, counts as set.
     */
    private double minInvoiceAmount = -999;
    private double minimumAmount;
    private double newAmount;
    private double newPercentage;
    private double oldAmount;
    private double oldPercentage;
    private Date startDate;

    public SpecialCharge() {
        super();
    }

    public SpecialCharge(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isFixedAmount() {
        return fixedAmount;
    }

    public void setFixedAmount(boolean fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public boolean isHasMaxim() {
        return hasMaxim;
    }

    public void setHasMaxim(boolean hasMaxim) {
        this.hasMaxim = hasMaxim;
    }

    public boolean isHasMinim() {
        return hasMinim;
    }

    public void setHasMinim(boolean hasMinim) {
        this.hasMinim = hasMinim;
    }

    public boolean isIncludeInInvoiceMinimum() {
        return includeInInvoiceMinimum;
    }

    public void setIncludeInInvoiceMinimum(boolean includeInInvoiceMinimum) {
        this.includeInInvoiceMinimum = includeInInvoiceMinimum;
    }

    public ArrayList getInvoiceLineTypes() {
        return invoiceLineTypes;
    }

    public void setInvoiceLineTypes(ArrayList invoiceLineTypes) {
        this.invoiceLineTypes = invoiceLineTypes;
    }

    public double getMaxInvoiceAmount() {
        return maxInvoiceAmount;
    }

    public void setMaxInvoiceAmount(double maxInvoiceAmount) {
        this.maxInvoiceAmount = maxInvoiceAmount;
    }

    public double getMaximumAmount() {
        return maximumAmount;
    }

    public void setMaximumAmount(double maximumAmount) {
        this.maximumAmount = maximumAmount;
    }

    public double getMinInvoiceAmount() {
        return minInvoiceAmount;
    }

    public void setMinInvoiceAmount(double minInvoiceAmount) {
        this.minInvoiceAmount = minInvoiceAmount;
    }

    public double getMinimumAmount() {
        return minimumAmount;
    }

    public void setMinimumAmount(double minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    /**
     * A charge with a minimum or maximum invoice amount is invoiced only when the invoice amount
     * lies between them.
     */
    public boolean dependsOnInvoiceAmount() {
        // Either bound alone is enough: with minInvoiceAmount 50 and maxInvoiceAmount left at -999
        // this returns true. The test is an exact comparison with -999, so only that value means
        // unset.
        return minInvoiceAmount != -999 || maxInvoiceAmount != -999;
    }

    public double getNewAmount() {
        return newAmount;
    }

    public void setNewAmount(double newAmount) {
        this.newAmount = newAmount;
    }

    public double getNewPercentage() {
        return newPercentage;
    }

    public void setNewPercentage(double newPercentage) {
        this.newPercentage = newPercentage;
    }

    public double getOldAmount() {
        return oldAmount;
    }

    public void setOldAmount(double oldAmount) {
        this.oldAmount = oldAmount;
    }

    public double getOldPercentage() {
        return oldPercentage;
    }

    public void setOldPercentage(double oldPercentage) {
        this.oldPercentage = oldPercentage;
    }

    /** The date from which the new amount and percentage apply. */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * The amount that applies on the date: the new amount from the start date on, the old one
     * before it.
     */
    public double getActiveAmount(java.util.Date date) {
        // A missing start date or a missing date selects the new amount. Date.before is false when
        // the date equals the start date, so only a strictly earlier date gets oldAmount. For
        // example, with oldAmount 10 and newAmount 12, one day before the start gives 10 and the
        // start date's own instant gives 12.
        if (startDate == null || date == null || !date.before(startDate)) {
            return newAmount;
        }
        return oldAmount;
    }

    /**
     * The percentage that applies on the date: the new one from the start date on, the old one
     * before it.
     */
    public double getActivePercentage(java.util.Date date) {
        // Follows the same rule as getActiveAmount, so the amount and the percentage always switch
        // at the same instant; with a null startDate the old percentage is never returned.
        if (startDate == null || date == null || !date.before(startDate)) {
            return newPercentage;
        }
        return oldPercentage;
    }
}
