/*
 * Holds one detail row beneath an invoice line: the product, size, finishing method, delivery
 * scheme, distribution point and cost center it covers, a date range, and the calculated and
 * period prices with quantity. It is a plain persistent entity with getters and setters only, so
 * every value comes from whoever fills it. It keeps both the invoice header and the invoice line
 * it belongs to.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * InvoiceLineDetail entity.
 */
public class InvoiceLineDetail extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Null on a new detail until set; no method here reads it to change how the other values
     * behave.
     */
    private InvoiceCorrectionType correctionType;
    private CostCenter costCenter;
    private DeliveryScheme deliveryScheme;
    /**
     * Stored as a plain int code with no check against a permitted range; a new detail has 0.
     */
    private int detailLineType;
    private DistributionPoint distributionPoint;
    /**
     * java.sql.Date like startdate; nothing checks that startdate is on or before enddate, and
     * both stay null until set.
     */
    private Date enddate;
    private FinishingMethod finishingMethod;
    /**
     * The calculated amount and price and the period price and discount are stored independently,
     * so invQty 4 at invCalcPrice 2.50 does not make invCalcAmount 10 unless a caller sets it.
     */
    private double invCalcAmount;
    private double invCalcPrice;
    private double invPeriodDiscount;
    private double invPeriodPrice;
    /**
     * A long, so the invoiced quantity is whole, unlike the double quantities on InvoiceLine.
     */
    private long invQty;
    /**
     * Stored separately from invoiceLine; nothing here checks that invoiceLine's own header is
     * this same header, so callers keep the two consistent.
     */
    private InvoiceHeader invoiceHeader;
    /**
     * Nothing here adds this detail to the line's allInvoiceLineDetails list; a caller sets both
     * sides.
     */
    private InvoiceLine invoiceLine;
    private Product product;
    /**
     * A plain int code with no range check, 0 on a new detail.
     */
    private int rentPeriodPriceType;
    private SizeDefinition sizedefinition;
    private Date startdate;

    public InvoiceLineDetail() {
        super();
    }

    public InvoiceLineDetail(long id) {
        super(id);
    }

    public InvoiceCorrectionType getCorrectionType() {
        return correctionType;
    }

    public void setCorrectionType(InvoiceCorrectionType correctionType) {
        this.correctionType = correctionType;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public DeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public int getDetailLineType() {
        return detailLineType;
    }

    public void setDetailLineType(int detailLineType) {
        this.detailLineType = detailLineType;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public double getInvCalcAmount() {
        return invCalcAmount;
    }

    public void setInvCalcAmount(double invCalcAmount) {
        this.invCalcAmount = invCalcAmount;
    }

    public double getInvCalcPrice() {
        return invCalcPrice;
    }

    public void setInvCalcPrice(double invCalcPrice) {
        this.invCalcPrice = invCalcPrice;
    }

    public double getInvPeriodDiscount() {
        return invPeriodDiscount;
    }

    public void setInvPeriodDiscount(double invPeriodDiscount) {
        this.invPeriodDiscount = invPeriodDiscount;
    }

    public double getInvPeriodPrice() {
        return invPeriodPrice;
    }

    public void setInvPeriodPrice(double invPeriodPrice) {
        this.invPeriodPrice = invPeriodPrice;
    }

    public long getInvQty() {
        return invQty;
    }

    public void setInvQty(long invQty) {
        this.invQty = invQty;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getRentPeriodPriceType() {
        return rentPeriodPriceType;
    }

    public void setRentPeriodPriceType(int rentPeriodPriceType) {
        this.rentPeriodPriceType = rentPeriodPriceType;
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
