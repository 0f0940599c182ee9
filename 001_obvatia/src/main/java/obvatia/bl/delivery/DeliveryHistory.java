/*
 * Records one delivered line for history: what was ordered, delivered and short, the product, size
 * and finishing method, the customer, department and distribution point, prices and discount, the
 * invoicing and processing business units, and the delivery date with its year, week and day
 * number. The class only stores and returns these values and computes no amount, price or date
 * part. Its customer, department, distribution point, product and size references use Link types
 * rather than the entities CleanCountDelivery uses.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

/**
 * DeliveryHistory entity.
 */
public class DeliveryHistory extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Ordered, delivered and standard amounts are longs starting at 0; nothing here checks that
     * delivered stays within ordered.
     */
    private long amountDelivered;
    private long amountOrdered;
    /**
     * Shortage is a double while the other amounts are longs, and it is not derived from them. For
     * example, ordered 10 and delivered 8 leave this field at 0.0 until setAmountShortage is
     * called.
     */
    private double amountShortage;
    private long amountStandard;
    /**
     * The currency of the prices; it starts null, and this class applies it to no value.
     */
    private Currency currency;
    private CustomerLink customerLink;
    /**
     * dayNumber, week and year are stored separately from deliveryDate and are never derived from
     * it here, so the caller must keep them consistent with the date.
     */
    private int dayNumber;
    private Date deliveryDate;
    private DepartmentLink departmentLink;
    /**
     * Discount, price and internalPrice are plain doubles. No method here applies the discount or
     * converts between currencies.
     */
    private double discount;
    private DistributionPointLink distributionPointLink;
    private FinishingMethod finishingMethod;
    private double internalPrice;
    /**
     * Invoice and process business units are separate references and either may be null; setting
     * one does not set the other.
     */
    private BusinessUnit invoiceBusinessUnit;
    /**
     * The pack indication is a short with no named values in this class, and it starts at 0.
     */
    private short packIndication;
    /**
     * The packing note line ID and the parent product IDs are bare long IDs, not references. They
     * are 0 on a new object, and nothing here resolves or checks them.
     */
    private long packingNoteLineID;
    private long parentPackProductID;
    private long parentProductID;
    /**
     * Piece weight is a double starting at 0.0 and is not combined with any amount here.
     */
    private double pieceWeight;
    private double price;
    private BusinessUnit processBusinessUnit;
    private ProductLink productLink;
    private SizeDefinitionLink sizeDefinitionLink;
    private int week;
    private int year;

    public DeliveryHistory() {
        super();
    }

    /**
     * Passes the id to the PersistentObject constructor and sets nothing else, so all amounts
     * start at 0 and all references at null.
     */
    public DeliveryHistory(long id) {
        super(id);
    }

    public long getAmountDelivered() {
        return amountDelivered;
    }

    public void setAmountDelivered(long amountDelivered) {
        this.amountDelivered = amountDelivered;
    }

    public long getAmountOrdered() {
        return amountOrdered;
    }

    public void setAmountOrdered(long amountOrdered) {
        this.amountOrdered = amountOrdered;
    }

    public double getAmountShortage() {
        return amountShortage;
    }

    public void setAmountShortage(double amountShortage) {
        this.amountShortage = amountShortage;
    }

    public long getAmountStandard() {
        return amountStandard;
    }

    public void setAmountStandard(long amountStandard) {
        this.amountStandard = amountStandard;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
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

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public DepartmentLink getDepartmentLink() {
        return departmentLink;
    }

    public void setDepartmentLink(DepartmentLink departmentLink) {
        this.departmentLink = departmentLink;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public DistributionPointLink getDistributionPointLink() {
        return distributionPointLink;
    }

    public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
        this.distributionPointLink = distributionPointLink;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public double getInternalPrice() {
        return internalPrice;
    }

    public void setInternalPrice(double internalPrice) {
        this.internalPrice = internalPrice;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }

    public short getPackIndication() {
        return packIndication;
    }

    public void setPackIndication(short packIndication) {
        this.packIndication = packIndication;
    }

    public long getPackingNoteLineID() {
        return packingNoteLineID;
    }

    public void setPackingNoteLineID(long packingNoteLineID) {
        this.packingNoteLineID = packingNoteLineID;
    }

    public long getParentPackProductID() {
        return parentPackProductID;
    }

    public void setParentPackProductID(long parentPackProductID) {
        this.parentPackProductID = parentPackProductID;
    }

    public long getParentProductID() {
        return parentProductID;
    }

    public void setParentProductID(long parentProductID) {
        this.parentProductID = parentProductID;
    }

    public double getPieceWeight() {
        return pieceWeight;
    }

    public void setPieceWeight(double pieceWeight) {
        this.pieceWeight = pieceWeight;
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

    public SizeDefinitionLink getSizeDefinitionLink() {
        return sizeDefinitionLink;
    }

    public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
        this.sizeDefinitionLink = sizeDefinitionLink;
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
