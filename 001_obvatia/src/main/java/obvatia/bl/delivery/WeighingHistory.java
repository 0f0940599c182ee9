/*
 * Keeps one weighing record for history, with clean and soil weights recorded separately. It is
 * tied to customer, department, distribution point and weighing category through link objects
 * rather than the entities themselves. It also names the processing and invoicing business units.
 * The record holds the weighing date and, beside it, a year, week and day number. The bean stores
 * all of these as given and does no calculation.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategoryLink;

/**
 * WeighingHistory entity.
 */
public class WeighingHistory extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Both weights are doubles that default to 0.0; the class keeps them separate and never adds
     * or subtracts them.
     */
    private double cleanWeight;
    private CustomerLink customerLink;
    /**
     * dayNumber, week and year are stored next to weighingDate but never derived from it here, so
     * callers must fill them consistently; all three default to 0 if unset.
     */
    private int dayNumber;
    private DepartmentLink departmentLink;
    private DistributionPointLink distributionPointLink;
    /**
     * Invoice and process business units are separate references and may point to different units
     * or be null.
     */
    private BusinessUnit invoiceBusinessUnit;
    private BusinessUnit processBusinessUnit;
    private double soilWeight;
    private int week;
    private WeighingCategoryLink weighingCategoryLink;
    private Date weighingDate;
    private int year;

    public WeighingHistory() {
        super();
    }

    public WeighingHistory(long id) {
        super(id);
    }

    public double getCleanWeight() {
        return cleanWeight;
    }

    public void setCleanWeight(double cleanWeight) {
        this.cleanWeight = cleanWeight;
    }

    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(int dayNumber) {
        this.dayNumber = dayNumber;
    }

    public DepartmentLink getDepartmentLink() {
        return departmentLink;
    }

    public void setDepartmentLink(DepartmentLink departmentLink) {
        this.departmentLink = departmentLink;
    }

    public DistributionPointLink getDistributionPointLink() {
        return distributionPointLink;
    }

    public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
        this.distributionPointLink = distributionPointLink;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }

    public double getSoilWeight() {
        return soilWeight;
    }

    public void setSoilWeight(double soilWeight) {
        this.soilWeight = soilWeight;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public WeighingCategoryLink getWeighingCategoryLink() {
        return weighingCategoryLink;
    }

    public void setWeighingCategoryLink(WeighingCategoryLink weighingCategoryLink) {
        this.weighingCategoryLink = weighingCategoryLink;
    }

    public Date getWeighingDate() {
        return weighingDate;
    }

    public void setWeighingDate(Date weighingDate) {
        this.weighingDate = weighingDate;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
