/*
 * Holds one product line of an invoice on top of the common line data it inherits from
 * InvoiceLine: the product with its size, finishing, group and weighing category, the customer
 * product list entry, delivered, inventory and soil quantities, prices and the delivery scheme. It
 * does no calculation, because every method only reads or writes one field. Whatever fills the
 * line must therefore keep related values consistent itself, such as the soil counts and their
 * average. Unset numbers read as zero, unset references and dates read as null, and the week list
 * starts empty.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;

/**
 * InvoiceLineProduct entity.
 */
public class InvoiceLineProduct extends InvoiceLine {
    private static final long serialVersionUID = 1L;

    private long abusedQuantity;
    /**
     * Kept apart from deliveredQty, and no method here adds the two together, so a reader that
     * wants the corrected delivery must combine them itself.
     */
    private double adjustmentDeliveredQty;
    /**
     * Points to another line of this same type and is null when none is set; setting it does not
     * set a link back from the other line.
     */
    private InvoiceLineProduct autoReplacementInvoiceLine;
    /**
     * basePrice and replacementPrice are kept as separate doubles, and no price is derived from
     * another in this class.
     */
    private double basePrice;
    /**
     * billingMethod, delayedEvenExchange, relatedProduct, priceFactor and soilCountMethod are
     * plain ints stored here without any range check.
     */
    private int billingMethod;
    /**
     * Null unless set; nothing here requires it to be filled together with invoiceCorrectionType.
     */
    private InvoiceHeader correctedInvoiceHeader;
    private int delayedEvenExchange;
    private double deliveredQty;
    private String deliverySchemeCode;
    private int deliverySchemeFrequency;
    private long dummyNANNumber;
    /**
     * startdate and enddate are java.sql.Date values stored as given; nothing here checks that the
     * start lies before the end or that either is set.
     */
    private Date enddate;
    private FinishingMethod finishingMethod;
    private double inventoryQty;
    private InvoiceCorrectionType invoiceCorrectionType;
    private long invoiceQtyColumn;
    private String laundryProductCode;
    private String laundryProductDescription;
    /**
     * minPercentage and minQuantity are stored side by side, with no rule here choosing between
     * them, and both read zero when unset.
     */
    private double minPercentage;
    private long minQuantity;
    private int numberOfWeeks;
    private int priceFactor;
    /**
     * The product, product group, size, finishing method and weighing category are separate
     * references; setting the product does not fill or check the others.
     */
    private Product product;
    private ProductGroup productGroup;
    private ProductListPerCustomer productListPerCustomer;
    /**
     * A Double rather than a double, so unlike the other quantities it can be null, meaning no
     * value was set, which is different from zero.
     */
    private Double qtyOverUnderUse;
    private int relatedProduct;
    private double replacementPrice;
    private SizeDefinition sizeDefinition;
    /**
     * soil1, soil2, soilAverage and soilQuantity are separate stored values. soilAverage is not
     * computed from the two counts here, so after changing either count the caller must set the
     * average again.
     */
    private long soil1;
    private long soil2;
    private double soilAverage;
    private int soilCountMethod;
    private long soilQuantity;
    private Date startdate;
    private long swingSuitBilledQty;
    private WearerEmployment wearerEmployment;
    /**
     * A raw list created empty with each line, so getWeeksOfYear never returns null unless
     * setWeeksOfYear was given null.
     */
    private ArrayList weeksOfYear = new ArrayList();
    private WeighingCategory weighingCategory;

    /**
     * Leaves every field declared here at its default: zero, null or the empty week list.
     */
    public InvoiceLineProduct() {
        super();
    }

    /**
     * Passes the id to InvoiceLine; the fields declared here start at the same defaults as with
     * the no-argument constructor.
     */
    public InvoiceLineProduct(long id) {
        super(id);
    }

    public long getAbusedQuantity() {
        return abusedQuantity;
    }

    public void setAbusedQuantity(long abusedQuantity) {
        this.abusedQuantity = abusedQuantity;
    }

    public double getAdjustmentDeliveredQty() {
        return adjustmentDeliveredQty;
    }

    public void setAdjustmentDeliveredQty(double adjustmentDeliveredQty) {
        this.adjustmentDeliveredQty = adjustmentDeliveredQty;
    }

    public InvoiceLineProduct getAutoReplacementInvoiceLine() {
        return autoReplacementInvoiceLine;
    }

    public void setAutoReplacementInvoiceLine(InvoiceLineProduct autoReplacementInvoiceLine) {
        this.autoReplacementInvoiceLine = autoReplacementInvoiceLine;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
    }

    public int getBillingMethod() {
        return billingMethod;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    public InvoiceHeader getCorrectedInvoiceHeader() {
        return correctedInvoiceHeader;
    }

    public void setCorrectedInvoiceHeader(InvoiceHeader correctedInvoiceHeader) {
        this.correctedInvoiceHeader = correctedInvoiceHeader;
    }

    public int getDelayedEvenExchange() {
        return delayedEvenExchange;
    }

    public void setDelayedEvenExchange(int delayedEvenExchange) {
        this.delayedEvenExchange = delayedEvenExchange;
    }

    public double getDeliveredQty() {
        return deliveredQty;
    }

    public void setDeliveredQty(double deliveredQty) {
        this.deliveredQty = deliveredQty;
    }

    public String getDeliverySchemeCode() {
        return deliverySchemeCode;
    }

    public void setDeliverySchemeCode(String deliverySchemeCode) {
        this.deliverySchemeCode = deliverySchemeCode;
    }

    public int getDeliverySchemeFrequency() {
        return deliverySchemeFrequency;
    }

    public void setDeliverySchemeFrequency(int deliverySchemeFrequency) {
        this.deliverySchemeFrequency = deliverySchemeFrequency;
    }

    public long getDummyNANNumber() {
        return dummyNANNumber;
    }

    public void setDummyNANNumber(long dummyNANNumber) {
        this.dummyNANNumber = dummyNANNumber;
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

    public double getInventoryQty() {
        return inventoryQty;
    }

    public void setInventoryQty(double inventoryQty) {
        this.inventoryQty = inventoryQty;
    }

    public InvoiceCorrectionType getInvoiceCorrectionType() {
        return invoiceCorrectionType;
    }

    public void setInvoiceCorrectionType(InvoiceCorrectionType invoiceCorrectionType) {
        this.invoiceCorrectionType = invoiceCorrectionType;
    }

    public long getInvoiceQtyColumn() {
        return invoiceQtyColumn;
    }

    public void setInvoiceQtyColumn(long invoiceQtyColumn) {
        this.invoiceQtyColumn = invoiceQtyColumn;
    }

    public String getLaundryProductCode() {
        return laundryProductCode;
    }

    public void setLaundryProductCode(String laundryProductCode) {
        this.laundryProductCode = laundryProductCode;
    }

    public String getLaundryProductDescription() {
        return laundryProductDescription;
    }

    public void setLaundryProductDescription(String laundryProductDescription) {
        this.laundryProductDescription = laundryProductDescription;
    }

    public double getMinPercentage() {
        return minPercentage;
    }

    public void setMinPercentage(double minPercentage) {
        this.minPercentage = minPercentage;
    }

    public long getMinQuantity() {
        return minQuantity;
    }

    public void setMinQuantity(long minQuantity) {
        this.minQuantity = minQuantity;
    }

    public int getNumberOfWeeks() {
        return numberOfWeeks;
    }

    public void setNumberOfWeeks(int numberOfWeeks) {
        this.numberOfWeeks = numberOfWeeks;
    }

    // the product list line of the customer under its short name (one field with getProductListPerCustomer)
    public ProductListPerCustomer getPLPC() {
        return productListPerCustomer;
    }

    /**
     * Writes the same field as setProductListPerCustomer, so whichever of the two is called last
     * decides what both getters return.
     */
    public void setPLPC(ProductListPerCustomer plpc) {
        this.productListPerCustomer = plpc;
    }

    public int getPriceFactor() {
        return priceFactor;
    }

    public void setPriceFactor(int priceFactor) {
        this.priceFactor = priceFactor;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    /**
     * Returns the same object as getPLPC, since both read productListPerCustomer.
     */
    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }

    public Double getQtyOverUnderUse() {
        return qtyOverUnderUse;
    }

    /**
     * Stores the reference as given, so passing null clears the value and getQtyOverUnderUse then
     * returns null.
     */
    public void setQtyOverUnderUse(Double qtyOverUnderUse) {
        this.qtyOverUnderUse = qtyOverUnderUse;
    }

    public void setQtyOverUnderUse(double qtyOverUnderUse) {
        // Boxes the primitive with Double.valueOf, so this overload always leaves a non-null
        // value; for example 2.5 is stored as Double 2.5.
        this.qtyOverUnderUse = Double.valueOf(qtyOverUnderUse);
    }

    public int getRelatedProduct() {
        return relatedProduct;
    }

    public void setRelatedProduct(int relatedProduct) {
        this.relatedProduct = relatedProduct;
    }

    public double getReplacementPrice() {
        return replacementPrice;
    }

    public void setReplacementPrice(double replacementPrice) {
        this.replacementPrice = replacementPrice;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public long getSoil1() {
        return soil1;
    }

    public void setSoil1(long soil1) {
        this.soil1 = soil1;
    }

    public long getSoil2() {
        return soil2;
    }

    public void setSoil2(long soil2) {
        this.soil2 = soil2;
    }

    public double getSoilAverage() {
        return soilAverage;
    }

    public void setSoilAverage(double soilAverage) {
        this.soilAverage = soilAverage;
    }

    public int getSoilCountMethod() {
        return soilCountMethod;
    }

    public void setSoilCountMethod(int soilCountMethod) {
        this.soilCountMethod = soilCountMethod;
    }

    public long getSoilQuantity() {
        return soilQuantity;
    }

    public void setSoilQuantity(long soilQuantity) {
        this.soilQuantity = soilQuantity;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public long getSwingSuitBilledQty() {
        return swingSuitBilledQty;
    }

    public void setSwingSuitBilledQty(long swingSuitBilledQty) {
        this.swingSuitBilledQty = swingSuitBilledQty;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    public ArrayList getWeeksOfYear() {
        // Returns the stored list itself, so adding or removing weeks through the result changes
        // this line directly.
        return weeksOfYear;
    }

    public void setWeeksOfYear(ArrayList weeksOfYear) {
        // Keeps the given list, not a copy, so later changes to that list show through this line;
        // passing null makes getWeeksOfYear return null.
        this.weeksOfYear = weeksOfYear;
    }

    public WeighingCategory getWeighingCategory() {
        return weighingCategory;
    }

    public void setWeighingCategory(WeighingCategory weighingCategory) {
        this.weighingCategory = weighingCategory;
    }
}
