/*
 * The persistent head of a turnover forecast for one invoicing business unit, with a date, a week,
 * a year and a total. Detail lines point back to it by its key.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * TurnoverForecastHeader entity.
 */
public class TurnoverForecastHeader extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private Date date;
    private BusinessUnit invoiceBU;
    /**
     * Stored as set, not summed from the detail lines here.
     */
    private double totalAmount;
    /**
     * Week and year are kept apart from date and are not derived from it, so they can disagree
     * with it.
     */
    private int week;
    private int year;

    public TurnoverForecastHeader() {
        super();
    }

    public TurnoverForecastHeader(long id) {
        super(id);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public BusinessUnit getInvoiceBU() {
        return invoiceBU;
    }

    public void setInvoiceBU(BusinessUnit invoiceBU) {
        this.invoiceBU = invoiceBU;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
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
