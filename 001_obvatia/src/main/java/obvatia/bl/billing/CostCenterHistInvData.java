/*
 * Persistent record of one cost center's invoicing data for a product, size definition and
 * finishing method at a distribution point under a delivery scheme. It is linked to an invoice
 * header and has a start date, the number of days in the period and an origin code. Six cc_ lists
 * carry discounts, prices, quantities, sample quantities, calculated prices and rent stops. They
 * are raw ArrayLists, so any element type is accepted and readers must cast. There are only
 * getters and setters, with no checks between fields.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * CostCenterHistInvData entity.
 */
public class CostCenterHistInvData extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Each list starts empty, so a getter returns null only after a setter was given null.
     */
    private ArrayList cc_actualdiscount = new ArrayList();
    private ArrayList cc_actualprice = new ArrayList();
    private ArrayList cc_actualquantity = new ArrayList();
    private ArrayList cc_actualsampleqty = new ArrayList();
    private ArrayList cc_calcprice = new ArrayList();
    private ArrayList cc_rentstop = new ArrayList();
    private CostCenter costCenter;
    /**
     * An int count of days, 0 until set.
     */
    private int daysInPeriod;
    private DeliveryScheme deliveryScheme;
    private DistributionPoint distributionPoint;
    private FinishingMethod finishingMethod;
    /**
     * The invoice header this data belongs to.
     */
    private InvoiceHeader invoiceHeader;
    /**
     * An int origin code, 0 until set.
     */
    private int origin;
    private Product product;
    private SizeDefinition sizedefinition;
    /**
     * A day-only java.sql.Date.
     */
    private Date startdate;

    public CostCenterHistInvData() {
        super();
    }

    public CostCenterHistInvData(long id) {
        super(id);
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this object directly; the other
     * cc_ getters work the same way.
     */
    public ArrayList getCc_actualdiscount() {
        return cc_actualdiscount;
    }

    /**
     * Replaces the list reference with the caller's list, so later changes to that list show up
     * here; the other cc_ setters work the same way.
     */
    public void setCc_actualdiscount(ArrayList cc_actualdiscount) {
        this.cc_actualdiscount = cc_actualdiscount;
    }

    public ArrayList getCc_actualprice() {
        return cc_actualprice;
    }

    public void setCc_actualprice(ArrayList cc_actualprice) {
        this.cc_actualprice = cc_actualprice;
    }

    public ArrayList getCc_actualquantity() {
        return cc_actualquantity;
    }

    public void setCc_actualquantity(ArrayList cc_actualquantity) {
        this.cc_actualquantity = cc_actualquantity;
    }

    public ArrayList getCc_actualsampleqty() {
        return cc_actualsampleqty;
    }

    public void setCc_actualsampleqty(ArrayList cc_actualsampleqty) {
        this.cc_actualsampleqty = cc_actualsampleqty;
    }

    public ArrayList getCc_calcprice() {
        return cc_calcprice;
    }

    public void setCc_calcprice(ArrayList cc_calcprice) {
        this.cc_calcprice = cc_calcprice;
    }

    public ArrayList getCc_rentstop() {
        return cc_rentstop;
    }

    public void setCc_rentstop(ArrayList cc_rentstop) {
        this.cc_rentstop = cc_rentstop;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public int getDaysInPeriod() {
        return daysInPeriod;
    }

    public void setDaysInPeriod(int daysInPeriod) {
        this.daysInPeriod = daysInPeriod;
    }

    public DeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SizeDefinition getSizedefinition() {
        return sizedefinition;
    }

    public void setSizedefinition(SizeDefinition sizedefinition) {
        this.sizedefinition = sizedefinition;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }
}
