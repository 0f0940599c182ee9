/*
 * Records the amount and billed quantity of one invoice line for a given week and year, cost
 * center and processing business unit, as a plain persistent entity with getters and setters and
 * no logic.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;

/**
 * InvoiceLineActivity entity.
 */
public class InvoiceLineActivity extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private double amount;
    private double billedQty;
    private CostCenter costCenter;
    /**
     * Back-reference to the owning line; nothing here adds this activity to that line's
     * allInvoiceLineActivities list, so a caller sets both sides.
     */
    private InvoiceLine invoiceLine;
    private BusinessUnit processingBusinessUnit;
    /**
     * Week and year are plain ints with no range check; a new activity has 0 for both until they
     * are set.
     */
    private int week;
    private int year;

    public InvoiceLineActivity() {
        super();
    }

    public InvoiceLineActivity(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getBilledQty() {
        return billedQty;
    }

    public void setBilledQty(double billedQty) {
        this.billedQty = billedQty;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public BusinessUnit getProcessingBusinessUnit() {
        return processingBusinessUnit;
    }

    public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit) {
        this.processingBusinessUnit = processingBusinessUnit;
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
