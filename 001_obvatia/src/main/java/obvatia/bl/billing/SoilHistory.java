/*
 * Persistent record of soil quantities for one product and size, tied to a customer link,
 * distribution point, bag tag and invoice header. It is dated by a receiving date plus separate
 * week, year and day number. Every field is set on its own, and none is derived from another
 * inside this class.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

/**
 * SoilHistory entity.
 */
public class SoilHistory extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private BagTag bagTag;
    private CustomerLink customerLink;
    /**
     * dayNumber, week and year are stored as given and are not computed from receivingDate, so
     * changing the date leaves them as they were. A caller must set all of them to keep them
     * consistent.
     */
    private int dayNumber;
    private DistributionPoint distributionPoint;
    /**
     * The invoice and process business units are two separate references. They may point at the
     * same unit or at different ones, and neither setter touches the other.
     */
    private BusinessUnit invoiceBusinessUnit;
    /**
     * Null until set. Storing an invoice header here does not add this record to that header.
     */
    private InvoiceHeader invoiceHeader;
    private BusinessUnit processBusinessUnit;
    private ProductLink productLink;
    /**
     * The five quantities are ints that start at 0, so a zero read back cannot tell an unset
     * quantity from a real zero. Nothing stops negative values or checks that the quantities add
     * up to any total.
     */
    private int quantityAbused;
    private int quantityCleanReturn;
    private int quantityHeavySoil;
    private int quantityLoss;
    private int quantitySoil;
    /**
     * Keeps the caller's java.sql.Date reference without a copy, so later changes to that object
     * show here.
     */
    private Date receivingDate;
    /**
     * Product and size are held through the link types, not through the Product and SizeDefinition
     * that SoilLine uses.
     */
    private SizeDefinitionLink sizeDefinitionLink;
    private int week;
    private int year;

    public SoilHistory() {
        super();
    }

    public SoilHistory(long id) {
        super(id);
    }

    public BagTag getBagTag() {
        return bagTag;
    }

    public void setBagTag(BagTag bagTag) {
        this.bagTag = bagTag;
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

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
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

    public int getQuantityAbused() {
        return quantityAbused;
    }

    public void setQuantityAbused(int quantityAbused) {
        this.quantityAbused = quantityAbused;
    }

    public int getQuantityCleanReturn() {
        return quantityCleanReturn;
    }

    public void setQuantityCleanReturn(int quantityCleanReturn) {
        this.quantityCleanReturn = quantityCleanReturn;
    }

    public int getQuantityHeavySoil() {
        return quantityHeavySoil;
    }

    public void setQuantityHeavySoil(int quantityHeavySoil) {
        this.quantityHeavySoil = quantityHeavySoil;
    }

    public int getQuantityLoss() {
        return quantityLoss;
    }

    public void setQuantityLoss(int quantityLoss) {
        this.quantityLoss = quantityLoss;
    }

    public int getQuantitySoil() {
        return quantitySoil;
    }

    public void setQuantitySoil(int quantitySoil) {
        this.quantitySoil = quantitySoil;
    }

    public Date getReceivingDate() {
        return receivingDate;
    }

    public void setReceivingDate(Date receivingDate) {
        this.receivingDate = receivingDate;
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
