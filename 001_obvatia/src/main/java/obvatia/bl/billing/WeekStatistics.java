/*
 * Holds one row of weekly billing statistics as a persistent entity. A row is placed in time by
 * its year, period and week, and grouped by customer links, cost center, product, size, finishing
 * method, weighing category and two business units. It records the quantity, price and amount for
 * that group. Every value is a plain field behind a getter and setter, so the class keeps no rules
 * of its own. Identity comes from PersistentObject, through the id constructor or the empty one.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategory;

/**
 * WeekStatistics entity.
 */
public class WeekStatistics extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private Activity activity;
    /**
     * Stored exactly as set: no setter derives amount from quantity and price, so a caller that
     * changes one of these must update the others itself.
     */
    private double amount;
    /**
     * biltoCustomerLink and deltocustomerLink are two separate CustomerLink references. One
     * statistic can point at two different customers, and either may be null until set.
     */
    private CustomerLink biltoCustomerLink;
    private String code;
    private CostCenter costcenterLink;
    private CustomerLink deltocustomerLink;
    private String description;
    private FinishingMethod finishingMethod;
    /**
     * invoiceBusinessUnit and processBusinessUnit are held independently, so the two units may
     * differ; both are null until their setters run.
     */
    private BusinessUnit invoiceBusinessUnit;
    private InvoiceFrequency invoiceFrequency;
    private InvoiceLineType invoiceLineType;
    /**
     * A plain int kept beside the InvoiceLineType object. Nothing here checks that it fits that
     * type, and it reads 0 when never set.
     */
    private int invoiceLinesubType;
    /**
     * year, period and week are independent ints that start at 0. The class neither checks their
     * ranges nor keeps them consistent with one another.
     */
    private int period;
    private double price;
    private BusinessUnit processBusinessUnit;
    private ProductLink productLink;
    private double quantity;
    private SizeDefinitionLink sizeDefinitionLink;
    private TurnoverGroup turnoverGroup;
    private int week;
    /**
     * Plain int type marker with no range check; a row built without setWeekStatisticsType reads
     * 0.
     */
    private int weekStatisticsType;
    private WeighingCategory weighingCategory;
    private int year;

    /**
     * Leaves every reference null and every number zero, ready to be filled in through the
     * setters.
     */
    public WeekStatistics() {
        super();
    }

    /**
     * Builds the entity for an existing id by handing that id to PersistentObject.
     */
    public WeekStatistics(long id) {
        super(id);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public CustomerLink getBiltoCustomerLink() {
        return biltoCustomerLink;
    }

    public void setBiltoCustomerLink(CustomerLink biltoCustomerLink) {
        this.biltoCustomerLink = biltoCustomerLink;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public CostCenter getCostcenterLink() {
        return costcenterLink;
    }

    public void setCostcenterLink(CostCenter costcenterLink) {
        this.costcenterLink = costcenterLink;
    }

    public CustomerLink getDeltocustomerLink() {
        return deltocustomerLink;
    }

    public void setDeltocustomerLink(CustomerLink deltocustomerLink) {
        this.deltocustomerLink = deltocustomerLink;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public int getInvoiceLinesubType() {
        return invoiceLinesubType;
    }

    public void setInvoiceLinesubType(int invoiceLinesubType) {
        this.invoiceLinesubType = invoiceLinesubType;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }

    public ProductLink getProductLink() {
        return productLink;
    }

    public void setProductLink(ProductLink productLink) {
        this.productLink = productLink;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public SizeDefinitionLink getSizeDefinitionLink() {
        return sizeDefinitionLink;
    }

    public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
        this.sizeDefinitionLink = sizeDefinitionLink;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getWeekStatisticsType() {
        return weekStatisticsType;
    }

    public void setWeekStatisticsType(int weekStatisticsType) {
        this.weekStatisticsType = weekStatisticsType;
    }

    public WeighingCategory getWeighingCategory() {
        return weighingCategory;
    }

    public void setWeighingCategory(WeighingCategory weighingCategory) {
        this.weighingCategory = weighingCategory;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
