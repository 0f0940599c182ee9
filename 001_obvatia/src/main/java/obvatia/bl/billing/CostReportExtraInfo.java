/*
 * Persistent extra cost report data: the standard quantity of a product invoice line in a year and
 * week, with getters and setters only.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * CostReportExtraInfo entity.
 */
public class CostReportExtraInfo extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private InvoiceLineProduct invoiceLine;
    private double standardQuantity;
    /**
     * Plain ints with no range check, 0 until set.
     */
    private int week;
    private int year;

    public CostReportExtraInfo() {
        super();
    }

    public CostReportExtraInfo(long id) {
        super(id);
    }

    public InvoiceLineProduct getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLineProduct invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public double getStandardQuantity() {
        return standardQuantity;
    }

    public void setStandardQuantity(double standardQuantity) {
        this.standardQuantity = standardQuantity;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
