/*
 * Persistent line of a packing note: product, size, finishing method, a long row of int
 * quantities, prices, tax data and reason codes, plus raw lists of delivery schemes, details and
 * linked ids. It points back to its PackingNote, which keeps lines in a typed list through
 * addPackingNoteLine. Neither side sets the other's link, so a caller adding a line sets the back
 * reference itself. Accessors store and return fields unchanged, and two add methods append to the
 * scheme lists, re-creating one if a setter put null there. hasPackingNoteLineDetails() looks at
 * the loaded details list, while getHasPackingNoteLineDetails returns a separately stored flag.
 */
package obvatia.bl.delivery;

import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTONumber;

/**
 * PackingNoteLine entity.
 */
public class PackingNoteLine extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * An int, while prevActualDelivery is a long, so copying that value back here needs a cast.
     */
    private int actualDelivery;
    private ReasonCode adjustmentReason;
    /**
     * A raw list that starts empty; addPackingNoteLinePerDeliveryScheme adds
     * PackingNoteLinePerDelScheme objects to it.
     */
    private ArrayList allDeliverySchemes = new ArrayList();
    /**
     * A separate raw list for PnLinePerDelSchemeNonSee objects, filled by
     * addPnLinePerDelSchemeNonSee and never mixed with allDeliverySchemes.
     */
    private ArrayList allDeliverySchemesNonSee = new ArrayList();
    private ArrayList allStandardDeliveryLines = new ArrayList();
    /**
     * A primitive double, so it is never null and starts at 0.0, unlike the boxed price fields.
     */
    private double amount;
    /**
     * All int quantity fields start at 0 and take any int, negative values included. No sum of
     * them is kept or checked in this class.
     */
    private int assembledQuantity;
    private int autoReplacementQty;
    private int auxiliaryStatus;
    /**
     * bundleQty is an int, while scannedBundles is a long; the two are stored independently.
     */
    private int bundleQty;
    private int chargeReturnFromCirc;
    private int chargeReturnFromCircCOG;
    private int countedCOG;
    private int countedQty;
    /**
     * A plain user id that is 0 until set; no user object is kept.
     */
    private long creationSystemUserId;
    private Timestamp creationTimestamp;
    /**
     * customCode and customDesc are free Strings, null until set, with no link to product.
     */
    private String customCode;
    private String customDesc;
    private int deliveredAmount;
    private int deliveredAmountNoPickup;
    private int deliveredCogQty;
    private int deliveredExclExcessQty;
    private String deliverySchemeDesc;
    private boolean detPlantProductSettings;
    /**
     * A byte, so values run from -128 to 127; a value of 150 does not fit, and a (byte) cast would
     * turn it into -106.
     */
    private byte discount;
    private DTONumber dtoRQA;
    private int extraDelivery;
    private FinishingMethod finishingMethod;
    private ReasonCode freeOfChargeReason;
    /**
     * A stored flag returned by getHasPackingNoteLineDetails. It does not follow changes to
     * packingNoteLineDetails, unlike hasPackingNoteLineDetails().
     */
    private boolean hasPackingNoteLineDetails;
    private int heavySoilQty;
    private boolean ignoreVolumeFactorFromTransportArticle;
    /**
     * A direct reference to the invoice header, null until set; the note keeps its own
     * invoiceHeaderShortCut separately.
     */
    private InvoiceHeader invoiceHeader;
    private String location;
    private int manualAmount;
    private WorkOrderLine mountingOrderLine;
    private int noChargeActiveSeason;
    private int noChargeFirstIssue;
    private int noChargeFirstIssueCog;
    private int noChargePrevRejected;
    private int noChargePrevShortage;
    /**
     * Several counts come in pairs with a COG twin, such as noDeliveryAmount and
     * noDeliveryAmountCOG or countedQty and countedCOG. Each field is set on its own and neither
     * member of a pair is derived from the other.
     */
    private int noDeliveryAmount;
    private int noDeliveryAmountCOG;
    private boolean noDepartmentBudget;
    private int normStockLevel;
    private int origin;
    private int outScanNoDelivery;
    /**
     * The back reference, null until setPackingNote, since PackingNote.addPackingNoteLine does not
     * set it.
     */
    private PackingNote packingNote;
    /**
     * A raw list that starts empty; the setter may replace it with null, which
     * hasPackingNoteLineDetails() treats as having no details.
     */
    private ArrayList packingNoteLineDetails = new ArrayList();
    private int packingSequence;
    /**
     * A long id that is 0 until set.
     */
    private long pnlIdForPACK;
    private long prevActualDelivery;
    private int prevDeliveredQty;
    private int prevStandardQty;
    /**
     * A boxed Double, so null means no price has been set. getPrice can therefore return null, and
     * unboxing that into a double throws NullPointerException.
     */
    private Double price;
    /**
     * Boxed like price but with only a Double setter, so null is its starting value.
     */
    private Double priceCOG;
    private Product product;
    private ProductListPerCustomer productListPerCustomer;
    private int putUpType;
    private int qtyFreeCleanChange;
    private int qtySold;
    private ReasonCode reasonCode;
    private int reduceQuantity;
    private String reference;
    private String remarkForPackingInstructions;
    private int replacementLossQty;
    private int replacementQty;
    /**
     * A raw list of ids that starts empty, kept apart from the single dtoRQA value; the class does
     * not keep the two in step.
     */
    private ArrayList rqaIDS = new ArrayList();
    private boolean sameBundleQtyOnAllLinkedNotes;
    private long scannedBundles;
    private int scannedQty;
    private SizeDefinition sizeDefinition;
    private int standardAmount;
    private int stockCountQty;
    /**
     * Substitutes are kept as ids, 0 when unset, not as Product or SizeDefinition objects like
     * product and sizeDefinition.
     */
    private long substituteProductID;
    private long substituteSizeID;
    private String taxGroupCode;
    /**
     * A double with no fixed scale, so 21.0 and 0.21 are both accepted. It is not tied to
     * taxGroupCode, and setting one leaves the other unchanged.
     */
    private double taxPercentage;
    private int toBeDeliveredAmount;
    private int updateRentQty;
    private int variationAmount;
    /**
     * Raw id lists that start empty; their elements are unchecked, so readers cast them.
     */
    private ArrayList workOrderLineEmblemIds = new ArrayList();
    private ArrayList workOrderLineIds = new ArrayList();

    public PackingNoteLine() {
        super();
    }

    public PackingNoteLine(long id) {
        super(id);
    }

    public int getActualDelivery() {
        return actualDelivery;
    }

    public void setActualDelivery(int actualDelivery) {
        this.actualDelivery = actualDelivery;
    }

    public ReasonCode getAdjustmentReason() {
        return adjustmentReason;
    }

    public void setAdjustmentReason(ReasonCode adjustmentReason) {
        this.adjustmentReason = adjustmentReason;
    }

    public ArrayList getAllDeliverySchemes() {
        return allDeliverySchemes;
    }

    /**
     * List setters store the caller's list as is, with no copy, and accept null.
     */
    public void setAllDeliverySchemes(ArrayList allDeliverySchemes) {
        this.allDeliverySchemes = allDeliverySchemes;
    }

    public ArrayList getAllDeliverySchemesNonSee() {
        return allDeliverySchemesNonSee;
    }

    public void setAllDeliverySchemesNonSee(ArrayList allDeliverySchemesNonSee) {
        this.allDeliverySchemesNonSee = allDeliverySchemesNonSee;
    }

    public ArrayList getAllStandardDeliveryLines() {
        return allStandardDeliveryLines;
    }

    public void setAllStandardDeliveryLines(ArrayList allStandardDeliveryLines) {
        this.allStandardDeliveryLines = allStandardDeliveryLines;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getAssembledQuantity() {
        return assembledQuantity;
    }

    public void setAssembledQuantity(int assembledQuantity) {
        this.assembledQuantity = assembledQuantity;
    }

    public int getAutoReplacementQty() {
        return autoReplacementQty;
    }

    public void setAutoReplacementQty(int autoReplacementQty) {
        this.autoReplacementQty = autoReplacementQty;
    }

    public int getAuxiliaryStatus() {
        return auxiliaryStatus;
    }

    public void setAuxiliaryStatus(int auxiliaryStatus) {
        this.auxiliaryStatus = auxiliaryStatus;
    }

    public int getBundleQty() {
        return bundleQty;
    }

    public void setBundleQty(int bundleQty) {
        this.bundleQty = bundleQty;
    }

    public int getChargeReturnFromCirc() {
        return chargeReturnFromCirc;
    }

    public void setChargeReturnFromCirc(int chargeReturnFromCirc) {
        this.chargeReturnFromCirc = chargeReturnFromCirc;
    }

    public int getChargeReturnFromCircCOG() {
        return chargeReturnFromCircCOG;
    }

    public void setChargeReturnFromCircCOG(int chargeReturnFromCircCOG) {
        this.chargeReturnFromCircCOG = chargeReturnFromCircCOG;
    }

    public int getCountedCOG() {
        return countedCOG;
    }

    public void setCountedCOG(int countedCOG) {
        this.countedCOG = countedCOG;
    }

    public int getCountedQty() {
        return countedQty;
    }

    public void setCountedQty(int countedQty) {
        this.countedQty = countedQty;
    }

    public long getCreationSystemUserId() {
        return creationSystemUserId;
    }

    public void setCreationSystemUserId(long creationSystemUserId) {
        this.creationSystemUserId = creationSystemUserId;
    }

    public Timestamp getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public String getCustomCode() {
        return customCode;
    }

    public void setCustomCode(String customCode) {
        this.customCode = customCode;
    }

    public String getCustomDesc() {
        return customDesc;
    }

    public void setCustomDesc(String customDesc) {
        this.customDesc = customDesc;
    }

    public int getDeliveredAmount() {
        return deliveredAmount;
    }

    public void setDeliveredAmount(int deliveredAmount) {
        this.deliveredAmount = deliveredAmount;
    }

    public int getDeliveredAmountNoPickup() {
        return deliveredAmountNoPickup;
    }

    public void setDeliveredAmountNoPickup(int deliveredAmountNoPickup) {
        this.deliveredAmountNoPickup = deliveredAmountNoPickup;
    }

    public int getDeliveredCogQty() {
        return deliveredCogQty;
    }

    public void setDeliveredCogQty(int deliveredCogQty) {
        this.deliveredCogQty = deliveredCogQty;
    }

    public int getDeliveredExclExcessQty() {
        return deliveredExclExcessQty;
    }

    public void setDeliveredExclExcessQty(int deliveredExclExcessQty) {
        this.deliveredExclExcessQty = deliveredExclExcessQty;
    }

    public String getDeliverySchemeDesc() {
        return deliverySchemeDesc;
    }

    public void setDeliverySchemeDesc(String deliverySchemeDesc) {
        this.deliverySchemeDesc = deliverySchemeDesc;
    }

    public boolean isDetPlantProductSettings() {
        return detPlantProductSettings;
    }

    public void setDetPlantProductSettings(boolean detPlantProductSettings) {
        this.detPlantProductSettings = detPlantProductSettings;
    }

    public byte getDiscount() {
        return discount;
    }

    public void setDiscount(byte discount) {
        this.discount = discount;
    }

    public DTONumber getDtoRQA() {
        return dtoRQA;
    }

    public void setDtoRQA(DTONumber dtoRQA) {
        this.dtoRQA = dtoRQA;
    }

    public int getExtraDelivery() {
        return extraDelivery;
    }

    public void setExtraDelivery(int extraDelivery) {
        this.extraDelivery = extraDelivery;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public ReasonCode getFreeOfChargeReason() {
        return freeOfChargeReason;
    }

    public void setFreeOfChargeReason(ReasonCode freeOfChargeReason) {
        this.freeOfChargeReason = freeOfChargeReason;
    }

    /**
     * Returns only the stored flag; hasPackingNoteLineDetails() gives the answer based on the
     * list.
     */
    public boolean getHasPackingNoteLineDetails() {
        return hasPackingNoteLineDetails;
    }

    public void setHasPackingNoteLineDetails(boolean hasPackingNoteLineDetails) {
        this.hasPackingNoteLineDetails = hasPackingNoteLineDetails;
    }

    public int getHeavySoilQty() {
        return heavySoilQty;
    }

    public void setHeavySoilQty(int heavySoilQty) {
        this.heavySoilQty = heavySoilQty;
    }

    public boolean isIgnoreVolumeFactorFromTransportArticle() {
        return ignoreVolumeFactorFromTransportArticle;
    }

    public void setIgnoreVolumeFactorFromTransportArticle(boolean ignoreVolumeFactorFromTransportArticle) {
        this.ignoreVolumeFactorFromTransportArticle = ignoreVolumeFactorFromTransportArticle;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getManualAmount() {
        return manualAmount;
    }

    public void setManualAmount(int manualAmount) {
        this.manualAmount = manualAmount;
    }

    public WorkOrderLine getMountingOrderLine() {
        return mountingOrderLine;
    }

    public void setMountingOrderLine(WorkOrderLine mountingOrderLine) {
        this.mountingOrderLine = mountingOrderLine;
    }

    public int getNoChargeActiveSeason() {
        return noChargeActiveSeason;
    }

    public void setNoChargeActiveSeason(int noChargeActiveSeason) {
        this.noChargeActiveSeason = noChargeActiveSeason;
    }

    public int getNoChargeFirstIssue() {
        return noChargeFirstIssue;
    }

    public void setNoChargeFirstIssue(int noChargeFirstIssue) {
        this.noChargeFirstIssue = noChargeFirstIssue;
    }

    public int getNoChargeFirstIssueCog() {
        return noChargeFirstIssueCog;
    }

    public void setNoChargeFirstIssueCog(int noChargeFirstIssueCog) {
        this.noChargeFirstIssueCog = noChargeFirstIssueCog;
    }

    public int getNoChargePrevRejected() {
        return noChargePrevRejected;
    }

    public void setNoChargePrevRejected(int noChargePrevRejected) {
        this.noChargePrevRejected = noChargePrevRejected;
    }

    public int getNoChargePrevShortage() {
        return noChargePrevShortage;
    }

    public void setNoChargePrevShortage(int noChargePrevShortage) {
        this.noChargePrevShortage = noChargePrevShortage;
    }

    public int getNoDeliveryAmount() {
        return noDeliveryAmount;
    }

    public void setNoDeliveryAmount(int noDeliveryAmount) {
        this.noDeliveryAmount = noDeliveryAmount;
    }

    public int getNoDeliveryAmountCOG() {
        return noDeliveryAmountCOG;
    }

    public void setNoDeliveryAmountCOG(int noDeliveryAmountCOG) {
        this.noDeliveryAmountCOG = noDeliveryAmountCOG;
    }

    public boolean isNoDepartmentBudget() {
        return noDepartmentBudget;
    }

    public void setNoDepartmentBudget(boolean noDepartmentBudget) {
        this.noDepartmentBudget = noDepartmentBudget;
    }

    public int getNormStockLevel() {
        return normStockLevel;
    }

    public void setNormStockLevel(int normStockLevel) {
        this.normStockLevel = normStockLevel;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public int getOutScanNoDelivery() {
        return outScanNoDelivery;
    }

    public void setOutScanNoDelivery(int outScanNoDelivery) {
        this.outScanNoDelivery = outScanNoDelivery;
    }

    public PackingNote getPackingNote() {
        return packingNote;
    }

    public void setPackingNote(PackingNote packingNote) {
        this.packingNote = packingNote;
    }

    public ArrayList getPackingNoteLineDetails() {
        return packingNoteLineDetails;
    }

    /**
     * Computed from the list: null or empty gives false, and a list with one entry gives true
     * whatever the stored flag says.
     */
    public boolean hasPackingNoteLineDetails() {
        return packingNoteLineDetails != null && !packingNoteLineDetails.isEmpty();
    }

    public void setPackingNoteLineDetails(ArrayList packingNoteLineDetails) {
        this.packingNoteLineDetails = packingNoteLineDetails;
    }

    public int getPackingSequence() {
        return packingSequence;
    }

    public void setPackingSequence(int packingSequence) {
        this.packingSequence = packingSequence;
    }

    public long getPnlIdForPACK() {
        return pnlIdForPACK;
    }

    public void setPnlIdForPACK(long pnlIdForPACK) {
        this.pnlIdForPACK = pnlIdForPACK;
    }

    public long getPrevActualDelivery() {
        return prevActualDelivery;
    }

    public void setPrevActualDelivery(long prevActualDelivery) {
        this.prevActualDelivery = prevActualDelivery;
    }

    public int getPrevDeliveredQty() {
        return prevDeliveredQty;
    }

    public void setPrevDeliveredQty(int prevDeliveredQty) {
        this.prevDeliveredQty = prevDeliveredQty;
    }

    public int getPrevStandardQty() {
        return prevStandardQty;
    }

    public void setPrevStandardQty(int prevStandardQty) {
        this.prevStandardQty = prevStandardQty;
    }

    public Double getPrice() {
        return price;
    }

    /**
     * Accepts null, which clears the price; a call with a literal setPrice(null) binds to this
     * overload, because null cannot become a double.
     */
    public void setPrice(Double price) {
        this.price = price;
    }

    /**
     * The primitive overload boxes its value, so a price set through it is never null; for
     * example, setPrice(2.5) stores Double 2.5.
     */
    public void setPrice(double price) {
        this.price = Double.valueOf(price);
    }

    public Double getPriceCOG() {
        return priceCOG;
    }

    /**
     * Accepts null, leaving priceCOG unset.
     */
    public void setPriceCOG(Double priceCOG) {
        this.priceCOG = priceCOG;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }

    public int getPutUpType() {
        return putUpType;
    }

    public void setPutUpType(int putUpType) {
        this.putUpType = putUpType;
    }

    public int getQtyFreeCleanChange() {
        return qtyFreeCleanChange;
    }

    public void setQtyFreeCleanChange(int qtyFreeCleanChange) {
        this.qtyFreeCleanChange = qtyFreeCleanChange;
    }

    public int getQtySold() {
        return qtySold;
    }

    public void setQtySold(int qtySold) {
        this.qtySold = qtySold;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getReduceQuantity() {
        return reduceQuantity;
    }

    public void setReduceQuantity(int reduceQuantity) {
        this.reduceQuantity = reduceQuantity;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getRemarkForPackingInstructions() {
        return remarkForPackingInstructions;
    }

    public void setRemarkForPackingInstructions(String remarkForPackingInstructions) {
        this.remarkForPackingInstructions = remarkForPackingInstructions;
    }

    public int getReplacementLossQty() {
        return replacementLossQty;
    }

    public void setReplacementLossQty(int replacementLossQty) {
        this.replacementLossQty = replacementLossQty;
    }

    public int getReplacementQty() {
        return replacementQty;
    }

    public void setReplacementQty(int replacementQty) {
        this.replacementQty = replacementQty;
    }

    public ArrayList getRqaIDS() {
        return rqaIDS;
    }

    public void setRqaIDS(ArrayList rqaIDS) {
        this.rqaIDS = rqaIDS;
    }

    public boolean isSameBundleQtyOnAllLinkedNotes() {
        return sameBundleQtyOnAllLinkedNotes;
    }

    public void setSameBundleQtyOnAllLinkedNotes(boolean sameBundleQtyOnAllLinkedNotes) {
        this.sameBundleQtyOnAllLinkedNotes = sameBundleQtyOnAllLinkedNotes;
    }

    public long getScannedBundles() {
        return scannedBundles;
    }

    public void setScannedBundles(long scannedBundles) {
        this.scannedBundles = scannedBundles;
    }

    public int getScannedQty() {
        return scannedQty;
    }

    public void setScannedQty(int scannedQty) {
        this.scannedQty = scannedQty;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public int getStandardAmount() {
        return standardAmount;
    }

    public void setStandardAmount(int standardAmount) {
        this.standardAmount = standardAmount;
    }

    public int getStockCountQty() {
        return stockCountQty;
    }

    public void setStockCountQty(int stockCountQty) {
        this.stockCountQty = stockCountQty;
    }

    public long getSubstituteProductID() {
        return substituteProductID;
    }

    public void setSubstituteProductID(long substituteProductID) {
        this.substituteProductID = substituteProductID;
    }

    public long getSubstituteSizeID() {
        return substituteSizeID;
    }

    public void setSubstituteSizeID(long substituteSizeID) {
        this.substituteSizeID = substituteSizeID;
    }

    public String getTaxGroupCode() {
        return taxGroupCode;
    }

    public void setTaxGroupCode(String taxGroupCode) {
        this.taxGroupCode = taxGroupCode;
    }

    public double getTaxPercentage() {
        return taxPercentage;
    }

    public void setTaxPercentage(double taxPercentage) {
        this.taxPercentage = taxPercentage;
    }

    public int getToBeDeliveredAmount() {
        return toBeDeliveredAmount;
    }

    public void setToBeDeliveredAmount(int toBeDeliveredAmount) {
        this.toBeDeliveredAmount = toBeDeliveredAmount;
    }

    public int getUpdateRentQty() {
        return updateRentQty;
    }

    public void setUpdateRentQty(int updateRentQty) {
        this.updateRentQty = updateRentQty;
    }

    public int getVariationAmount() {
        return variationAmount;
    }

    public void setVariationAmount(int variationAmount) {
        this.variationAmount = variationAmount;
    }

    public ArrayList getWorkOrderLineEmblemIds() {
        return workOrderLineEmblemIds;
    }

    public void setWorkOrderLineEmblemIds(ArrayList workOrderLineEmblemIds) {
        this.workOrderLineEmblemIds = workOrderLineEmblemIds;
    }

    public ArrayList getWorkOrderLineIds() {
        return workOrderLineIds;
    }

    public void setWorkOrderLineIds(ArrayList workOrderLineIds) {
        this.workOrderLineIds = workOrderLineIds;
    }

    public void addPackingNoteLinePerDeliveryScheme(PackingNoteLinePerDelScheme pnlds) {
        // Re-creates the list when a setter left it null, so adding after
        // setAllDeliverySchemes(null) still works.
        if (getAllDeliverySchemes() == null) setAllDeliverySchemes(new java.util.ArrayList());
        getAllDeliverySchemes().add(pnlds);
    }

    public void addPnLinePerDelSchemeNonSee(PnLinePerDelSchemeNonSee pnlds) {
        // Same null guard for the separate NonSee scheme list.
        if (getAllDeliverySchemesNonSee() == null) setAllDeliverySchemesNonSee(new java.util.ArrayList());
        getAllDeliverySchemesNonSee().add(pnlds);
    }

    private java.util.ArrayList standardDeliveryLines = new java.util.ArrayList();

    public void addStandardDeliveryLine(obvatia.bl.customer.StandardDeliveryLine sdl) {
        standardDeliveryLines.add(sdl);
    }
}
