/*
 * Carries one route assistant transaction as a persistent record. It holds the stop and customer
 * link it belongs to, the product with its size and finishing method, plpc, the price, minimum
 * percentage, billing method, new stop number, and the active and quit dates. Every field is a
 * plain property with no validation and no derived value.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * RouteAssistantTransaction entity.
 */
public class RouteAssistantTransaction extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Like the other numeric fields, this is 0 until set, so the class cannot tell an unset value
     * from a real 0.
     */
    private int billingMethod;
    private CustomerLink customerLink;
    /**
     * This is a java.sql.Date, so only the calendar day is meant. Both dates stay null until set.
     */
    private Date dateActive;
    private FinishingMethod finishingMethod;
    private double minPercentage;
    private int newStopNumber;
    private ProductListPerCustomer plpc;
    private double price;
    private Product product;
    private Date quitDate;
    private SizeDefinition sizeDefinition;
    /**
     * The stop is held as an object reference, not an id. Nothing here keeps it consistent with
     * customerLink or newStopNumber.
     */
    private Stop stop;

    public RouteAssistantTransaction() {
        super();
    }

    /**
     * Passes the id to PersistentObject. Every other field keeps its default of null or 0.
     */
    public RouteAssistantTransaction(long id) {
        super(id);
    }

    public int getBillingMethod() {
        return billingMethod;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public double getMinPercentage() {
        return minPercentage;
    }

    public void setMinPercentage(double minPercentage) {
        this.minPercentage = minPercentage;
    }

    public int getNewStopNumber() {
        return newStopNumber;
    }

    public void setNewStopNumber(int newStopNumber) {
        this.newStopNumber = newStopNumber;
    }

    public ProductListPerCustomer getPlpc() {
        return plpc;
    }

    public void setPlpc(ProductListPerCustomer plpc) {
        this.plpc = plpc;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Date getQuitDate() {
        return quitDate;
    }

    public void setQuitDate(Date quitDate) {
        this.quitDate = quitDate;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }
}
