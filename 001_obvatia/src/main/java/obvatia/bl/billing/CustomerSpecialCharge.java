package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

/**
 * CustomerSpecialCharge entity.
 */
public class CustomerSpecialCharge extends PersistentObjectDesc {
    private static final long serialVersionUID = 1L;

    private BusinessUnit businessUnit;
    private String code;
    private Customer customer;
    private boolean fixedAmount;
    private int frequency;
    private boolean hasMaxim;
    private boolean hasMinim;
    private boolean includeInInvoiceMinimum;
    private double maxInvoiceAmount;
    private double maximumAmount;
    private double minInvoiceAmount;
    private double minimumAmount;
    private Date startDate;

    public CustomerSpecialCharge() {
        super();
    }

    public CustomerSpecialCharge(long id) {
        super(id);
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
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

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public boolean dependsOnInvoiceAmount() {
        return !isFixedAmount();
    }
}
