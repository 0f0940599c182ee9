/*
 * Persistent report row of one cost center for a year and week. It links to an invoice line and
 * holds the amount, quantity, delivered and minimum quantities, changes per week and a dummy date,
 * through getters and setters only.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;

/**
 * CostCenterReport entity.
 */
public class CostCenterReport extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private double amount;
    /**
     * An Integer, so it can be null when unset, unlike the primitive fields, which default to 0.
     */
    private Integer changesPerWeek;
    private CostCenter costCenter;
    private double deliveredQty;
    /**
     * A day-only java.sql.Date.
     */
    private Date dummyDate;
    private InvoiceLine invoiceLine;
    private double minimumQty;
    private double quantity;
    /**
     * year and week are plain ints and are not checked.
     */
    private int week;
    private int year;

    public CostCenterReport() {
        super();
    }

    public CostCenterReport(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Integer getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(Integer changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public double getDeliveredQty() {
        return deliveredQty;
    }

    public void setDeliveredQty(double deliveredQty) {
        this.deliveredQty = deliveredQty;
    }

    public Date getDummyDate() {
        return dummyDate;
    }

    public void setDummyDate(Date dummyDate) {
        this.dummyDate = dummyDate;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public double getMinimumQty() {
        return minimumQty;
    }

    public void setMinimumQty(double minimumQty) {
        this.minimumQty = minimumQty;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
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
