/*
 * Carries the values of a delivery variation as a flat persistent entity: references to the
 * product, size, finishing method, distribution point, delivery scheme, packing notes, plant
 * departments and reason codes it concerns, plus several quantities, dates and flags. The class
 * has no logic beyond getters and setters. Nothing here checks that the fields agree with each
 * other, such as endDate following deliveryDate or amount staying within a range; any such rule is
 * left to the code that fills and reads the object.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrderLine;

/**
 * DeliveryVariations entity.
 */
public class DeliveryVariations extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Like every primitive boolean here, this is false on a new instance, so a flag that was never
     * set cannot be told apart from one set to false.
     */
    private boolean addToExistingPN;
    /**
     * adjustmentReason and reasonCode are two independent ReasonCode references; setting one
     * leaves the other untouched, and either may be null.
     */
    private ReasonCode adjustmentReason;
    /**
     * amount and originalAmount are separate fields. setAmount does not touch originalAmount, so a
     * caller that wants to keep the first value has to store it in originalAmount itself.
     */
    private int amount;
    /**
     * The int quantities default to 0, so 0 can mean either "set to zero" or "never set".
     */
    private int averageLastXWeeks;
    private int avgDeliveredQty;
    /**
     * billingMethod, origin, scrutinyStatus and soilCountSubType are plain int codes that this
     * class stores without checking their range.
     */
    private int billingMethod;
    /**
     * causeNote and packingNote are two independent PackingNote references, and either may be
     * null.
     */
    private PackingNote causeNote;
    private Date chargeStartDate;
    private CleanroomBatch cleanroomBatch;
    /**
     * Held as a short, so only values from -32768 to 32767 fit. A caller that casts a larger int
     * into it gets a wrapped value.
     */
    private short countSequence;
    private int delOnPNL;
    /**
     * The java.sql.Date fields (chargeStartDate, deliveryDate, endDate, soilCountDate,
     * stockCountDate) are null until set.
     */
    private Date deliveryDate;
    private DeliveryScheme deliveryScheme;
    private DistributionPoint distributionPoint;
    private Date endDate;
    private FinishingMethod finishingMethod;
    private boolean fixedAmount;
    private boolean multipleDVLines;
    /**
     * A double, unlike the other quantities, so it can hold fractional values.
     */
    private double netQty;
    private int normStockLevel;
    /**
     * oldPlantDepartment and plantDepartment are set independently. setPlantDepartment does not
     * copy the previous department into oldPlantDepartment.
     */
    private PlantDepartment oldPlantDepartment;
    private boolean onlyProcessed;
    private int origin;
    private int originalAmount;
    private boolean outstanding;
    private PackingNote packingNote;
    private int permanentCircInv;
    private PlantDepartment plantDepartment;
    /**
     * A boxed Double and the only nullable number here, so null can be told apart from a price of
     * 0.0. Unboxing a null price into a double throws NullPointerException.
     */
    private Double price;
    private boolean processed;
    /**
     * Stored as a String, not as a number, so any ordering of priorities is up to the callers.
     */
    private String processingPrio;
    private Product product;
    private ProductConversionCPL productConversionCPL;
    private ReasonCode reasonCode;
    private String reference;
    private int rqaDTO;
    private boolean samePlantAsPlantDepartmentFromWorkstation;
    private int scrutinyStatus;
    private SizeDefinition sizeDefinition;
    private Date soilCountDate;
    private int soilCountSubType;
    private Date stockCountDate;
    private int stockCountQty;
    private boolean updateRentQty;
    /**
     * May be null when the variation is not tied to a web order line.
     */
    private WebOrderLine webOrderLine;

    public DeliveryVariations() {
        super();
    }

    /**
     * Passes a known id to PersistentObject; the no-argument constructor leaves it to the
     * superclass default.
     */
    public DeliveryVariations(long id) {
        super(id);
    }

    public boolean isAddToExistingPN() {
        return addToExistingPN;
    }

    public void setAddToExistingPN(boolean addToExistingPN) {
        this.addToExistingPN = addToExistingPN;
    }

    public ReasonCode getAdjustmentReason() {
        return adjustmentReason;
    }

    public void setAdjustmentReason(ReasonCode adjustmentReason) {
        this.adjustmentReason = adjustmentReason;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAverageLastXWeeks() {
        return averageLastXWeeks;
    }

    public void setAverageLastXWeeks(int averageLastXWeeks) {
        this.averageLastXWeeks = averageLastXWeeks;
    }

    public int getAvgDeliveredQty() {
        return avgDeliveredQty;
    }

    public void setAvgDeliveredQty(int avgDeliveredQty) {
        this.avgDeliveredQty = avgDeliveredQty;
    }

    public int getBillingMethod() {
        return billingMethod;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    public PackingNote getCauseNote() {
        return causeNote;
    }

    public void setCauseNote(PackingNote causeNote) {
        this.causeNote = causeNote;
    }

    public Date getChargeStartDate() {
        return chargeStartDate;
    }

    public void setChargeStartDate(Date chargeStartDate) {
        this.chargeStartDate = chargeStartDate;
    }

    public CleanroomBatch getCleanroomBatch() {
        return cleanroomBatch;
    }

    public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
        this.cleanroomBatch = cleanroomBatch;
    }

    /**
     * Returns the short as stored; callers widening it to int get the same value.
     */
    public short getCountSequence() {
        return countSequence;
    }

    public void setCountSequence(short countSequence) {
        this.countSequence = countSequence;
    }

    public int getDelOnPNL() {
        return delOnPNL;
    }

    public void setDelOnPNL(int delOnPNL) {
        this.delOnPNL = delOnPNL;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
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

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public boolean isFixedAmount() {
        return fixedAmount;
    }

    public void setFixedAmount(boolean fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public boolean isMultipleDVLines() {
        return multipleDVLines;
    }

    public void setMultipleDVLines(boolean multipleDVLines) {
        this.multipleDVLines = multipleDVLines;
    }

    public double getNetQty() {
        return netQty;
    }

    public void setNetQty(double netQty) {
        this.netQty = netQty;
    }

    public int getNormStockLevel() {
        return normStockLevel;
    }

    public void setNormStockLevel(int normStockLevel) {
        this.normStockLevel = normStockLevel;
    }

    public PlantDepartment getOldPlantDepartment() {
        return oldPlantDepartment;
    }

    public void setOldPlantDepartment(PlantDepartment oldPlantDepartment) {
        this.oldPlantDepartment = oldPlantDepartment;
    }

    public boolean isOnlyProcessed() {
        return onlyProcessed;
    }

    public void setOnlyProcessed(boolean onlyProcessed) {
        this.onlyProcessed = onlyProcessed;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public int getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(int originalAmount) {
        this.originalAmount = originalAmount;
    }

    public boolean isOutstanding() {
        return outstanding;
    }

    public void setOutstanding(boolean outstanding) {
        this.outstanding = outstanding;
    }

    public PackingNote getPackingNote() {
        return packingNote;
    }

    public void setPackingNote(PackingNote packingNote) {
        this.packingNote = packingNote;
    }

    public int getPermanentCircInv() {
        return permanentCircInv;
    }

    public void setPermanentCircInv(int permanentCircInv) {
        this.permanentCircInv = permanentCircInv;
    }

    public PlantDepartment getPlantDepartment() {
        return plantDepartment;
    }

    public void setPlantDepartment(PlantDepartment plantDepartment) {
        this.plantDepartment = plantDepartment;
    }

    /**
     * May return null, so callers doing arithmetic must check it before unboxing.
     */
    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public String getProcessingPrio() {
        return processingPrio;
    }

    public void setProcessingPrio(String processingPrio) {
        this.processingPrio = processingPrio;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ProductConversionCPL getProductConversionCPL() {
        return productConversionCPL;
    }

    public void setProductConversionCPL(ProductConversionCPL productConversionCPL) {
        this.productConversionCPL = productConversionCPL;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public int getRqaDTO() {
        return rqaDTO;
    }

    public void setRqaDTO(int rqaDTO) {
        this.rqaDTO = rqaDTO;
    }

    /**
     * Unlike the other boolean accessors, this one starts with "get" and not "is". Callers, and
     * any property-based tool, have to use this exact name.
     */
    public boolean getSamePlantAsPlantDepartmentFromWorkstation() {
        return samePlantAsPlantDepartmentFromWorkstation;
    }

    public void setSamePlantAsPlantDepartmentFromWorkstation(boolean samePlantAsPlantDepartmentFromWorkstation) {
        this.samePlantAsPlantDepartmentFromWorkstation = samePlantAsPlantDepartmentFromWorkstation;
    }

    public int getScrutinyStatus() {
        return scrutinyStatus;
    }

    public void setScrutinyStatus(int scrutinyStatus) {
        this.scrutinyStatus = scrutinyStatus;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public Date getSoilCountDate() {
        return soilCountDate;
    }

    public void setSoilCountDate(Date soilCountDate) {
        this.soilCountDate = soilCountDate;
    }

    public int getSoilCountSubType() {
        return soilCountSubType;
    }

    public void setSoilCountSubType(int soilCountSubType) {
        this.soilCountSubType = soilCountSubType;
    }

    public Date getStockCountDate() {
        return stockCountDate;
    }

    public void setStockCountDate(Date stockCountDate) {
        this.stockCountDate = stockCountDate;
    }

    public int getStockCountQty() {
        return stockCountQty;
    }

    public void setStockCountQty(int stockCountQty) {
        this.stockCountQty = stockCountQty;
    }

    public boolean isUpdateRentQty() {
        return updateRentQty;
    }

    public void setUpdateRentQty(boolean updateRentQty) {
        this.updateRentQty = updateRentQty;
    }

    public WebOrderLine getWebOrderLine() {
        return webOrderLine;
    }

    public void setWebOrderLine(WebOrderLine webOrderLine) {
        this.webOrderLine = webOrderLine;
    }
}
