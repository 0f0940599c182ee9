/*
 * Persistent balance record for one business unit over a period bounded by startDate and endDate.
 * It holds a start and an end balance together with invoice, payment, discount and two
 * miscellaneous movement totals. Every value is stored independently: no method derives endBalance
 * from the other amounts or checks that startDate precedes endDate. Any relation between them must
 * be kept by the code that fills the record.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * ARBalance entity.
 */
public class ARBalance extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private BusinessUnit businessUnit;
    private double discountsAmount;
    private double endBalance;
    /**
     * java.sql.Date values stored as given; a null date is accepted, and both start null on a new
     * record.
     */
    private Date endDate;
    private double invoiceAmount;
    private double miscMinAmount;
    private double miscPlusAmount;
    private double paymentsAmount;
    private double startBalance;
    private Date startDate;

    public ARBalance() {
        super();
    }

    /**
     * Passes the id straight to the PersistentObject constructor, unlike the workflow and
     * workstation classes, which call setID after their no-argument constructor.
     */
    public ARBalance(long id) {
        super(id);
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public double getDiscountsAmount() {
        return discountsAmount;
    }

    public void setDiscountsAmount(double discountsAmount) {
        this.discountsAmount = discountsAmount;
    }

    public double getEndBalance() {
        return endBalance;
    }

    public void setEndBalance(double endBalance) {
        this.endBalance = endBalance;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public double getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(double invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public double getMiscMinAmount() {
        return miscMinAmount;
    }

    public void setMiscMinAmount(double miscMinAmount) {
        this.miscMinAmount = miscMinAmount;
    }

    public double getMiscPlusAmount() {
        return miscPlusAmount;
    }

    public void setMiscPlusAmount(double miscPlusAmount) {
        this.miscPlusAmount = miscPlusAmount;
    }

    public double getPaymentsAmount() {
        return paymentsAmount;
    }

    public void setPaymentsAmount(double paymentsAmount) {
        this.paymentsAmount = paymentsAmount;
    }

    public double getStartBalance() {
        return startBalance;
    }

    public void setStartBalance(double startBalance) {
        this.startBalance = startBalance;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
