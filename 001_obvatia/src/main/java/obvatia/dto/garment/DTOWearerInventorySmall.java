/*
 * Gives a compact view of one wearer inventory entry on a PersistentObject. It holds the owning
 * employment, codes for product, size, finishing and modifications, inventory and free-of-charge
 * limits, active, inactive and temporary rent-stop dates, season data, price, and the contract
 * purchase order and line. The constructor fills most fields, which are then only read. Eight
 * further fields, from issuedQuit to wearerInvoiceCategory, are filled afterwards through setters
 * alone.
 */
package obvatia.dto.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCode;

public class DTOWearerInventorySmall extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private int issuedQuit;
    private String lockerBank;
    private String lockerLocker;
    private boolean productDefined;
    private boolean productSizeDefined;
    private boolean productSizeFmDefined;
    /**
     * A primitive double that defaults to 0.0, unlike the nullable Double price below.
     */
    private double easyCarePrice;
    private DTOCode wearerInvoiceCategory;
    /**
     * Holds the employment by reference, so several inventory entries can share one
     * DTOWearerEmploymentSmall instance and see the same state.
     */
    private DTOWearerEmploymentSmall wearerEmployment;
    /**
     * circInventory and changesPerWeek are plain ints taken from the constructor; neither is
     * checked against maxInventory.
     */
    private int circInventory;
    private int changesPerWeek;
    private DTOCode product;
    private DTOCode sizeDefinition;
    private DTOCode finishingMethod;
    private DTOCode modification1;
    private DTOCode modification2;
    private DTOCode modification3;
    /**
     * maxInventory, freeOfChargeQty and maxFreeOfCharge are independent ints; nothing here keeps
     * freeOfChargeQty within maxFreeOfCharge.
     */
    private int maxInventory;
    private int freeOfChargeQty;
    private int maxFreeOfCharge;
    private DTOCode specialGrade;
    private DTOCode emblemTemplate;
    /**
     * Dates are stored by reference and may be null; nothing checks that an end date falls after
     * its start.
     */
    private Date dateActive;
    private Date dateInactive;
    /**
     * seasonCode and seasonTypeDescription are stored as passed, with no lookup or check.
     */
    private String seasonCode;
    private String seasonTypeDescription;
    private Date tempRentStopStartDate;
    private Date tempRentStopEndDate;
    private String remark;
    /**
     * Independent of the employment's own dispenseCredit; the two values are not linked here.
     */
    private int dispenseCredit;
    private boolean personalizedGarment;
    /**
     * A boxed Double that may be null; unboxing a null getPrice() into a double throws
     * NullPointerException, so callers should check for null first.
     */
    private Double price;
    private DTOContractPurchaseOrder contractPurchaseOrder;
    private DTOContractPurchaseOrderLine contractPurchaseOrderLine;

    /**
     * Takes 27 positional arguments, and neighbours often share a type, such as modification1 to
     * modification3 or maxInventory, freeOfChargeQty and maxFreeOfCharge. A swapped argument
     * therefore compiles and lands in the wrong field. The eight setter-only fields keep their
     * defaults until they are set.
     */
    public DTOWearerInventorySmall(long id, DTOWearerEmploymentSmall wearerEmployment, int circInventory, int changesPerWeek, DTOCode product, DTOCode sizeDefinition, DTOCode finishingMethod, DTOCode modification1, DTOCode modification2, DTOCode modification3, int maxInventory, int freeOfChargeQty, int maxFreeOfCharge, DTOCode specialGrade, DTOCode emblemTemplate, Date dateActive, Date dateInactive, String seasonCode, String seasonTypeDescription, Date tempRentStopStartDate, Date tempRentStopEndDate, String remark, int dispenseCredit, boolean personalizedGarment, Double price, DTOContractPurchaseOrder contractPurchaseOrder, DTOContractPurchaseOrderLine contractPurchaseOrderLine) {
        super(id);
        this.wearerEmployment = wearerEmployment;
        this.circInventory = circInventory;
        this.changesPerWeek = changesPerWeek;
        this.product = product;
        this.sizeDefinition = sizeDefinition;
        this.finishingMethod = finishingMethod;
        this.modification1 = modification1;
        this.modification2 = modification2;
        this.modification3 = modification3;
        this.maxInventory = maxInventory;
        this.freeOfChargeQty = freeOfChargeQty;
        this.maxFreeOfCharge = maxFreeOfCharge;
        this.specialGrade = specialGrade;
        this.emblemTemplate = emblemTemplate;
        this.dateActive = dateActive;
        this.dateInactive = dateInactive;
        this.seasonCode = seasonCode;
        this.seasonTypeDescription = seasonTypeDescription;
        this.tempRentStopStartDate = tempRentStopStartDate;
        this.tempRentStopEndDate = tempRentStopEndDate;
        this.remark = remark;
        this.dispenseCredit = dispenseCredit;
        this.personalizedGarment = personalizedGarment;
        this.price = price;
        this.contractPurchaseOrder = contractPurchaseOrder;
        this.contractPurchaseOrderLine = contractPurchaseOrderLine;
    }

    public void setIssuedQuit(int issuedQuit) {
        this.issuedQuit = issuedQuit;
    }

    public void setLockerBank(String lockerBank) {
        this.lockerBank = lockerBank;
    }

    public void setLockerLocker(String lockerLocker) {
        this.lockerLocker = lockerLocker;
    }

    public void setProductDefined(boolean productDefined) {
        this.productDefined = productDefined;
    }

    public void setProductSizeDefined(boolean productSizeDefined) {
        this.productSizeDefined = productSizeDefined;
    }

    public void setProductSizeFmDefined(boolean productSizeFmDefined) {
        this.productSizeFmDefined = productSizeFmDefined;
    }

    public void setEasyCarePrice(double easyCarePrice) {
        this.easyCarePrice = easyCarePrice;
    }

    public void setWearerInvoiceCategory(DTOCode wearerInvoiceCategory) {
        this.wearerInvoiceCategory = wearerInvoiceCategory;
    }

    public DTOWearerEmploymentSmall getWearerEmployment() {
        return wearerEmployment;
    }

    public int getCircInventory() {
        return circInventory;
    }

    public int getChangesPerWeek() {
        return changesPerWeek;
    }

    public DTOCode getProduct() {
        return product;
    }

    public DTOCode getSizeDefinition() {
        return sizeDefinition;
    }

    public DTOCode getFinishingMethod() {
        return finishingMethod;
    }

    public DTOCode getModification1() {
        return modification1;
    }

    public DTOCode getModification2() {
        return modification2;
    }

    public DTOCode getModification3() {
        return modification3;
    }

    public int getMaxInventory() {
        return maxInventory;
    }

    public int getFreeOfChargeQty() {
        return freeOfChargeQty;
    }

    public int getMaxFreeOfCharge() {
        return maxFreeOfCharge;
    }

    public DTOCode getSpecialGrade() {
        return specialGrade;
    }

    public DTOCode getEmblemTemplate() {
        return emblemTemplate;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public String getSeasonCode() {
        return seasonCode;
    }

    public String getSeasonTypeDescription() {
        return seasonTypeDescription;
    }

    public Date getTempRentStopStartDate() {
        return tempRentStopStartDate;
    }

    public Date getTempRentStopEndDate() {
        return tempRentStopEndDate;
    }

    public String getRemark() {
        return remark;
    }

    public int getDispenseCredit() {
        return dispenseCredit;
    }

    /**
     * Uses the get prefix on a boolean; bean introspection still exposes it as the property
     * personalizedGarment.
     */
    public boolean getPersonalizedGarment() {
        return personalizedGarment;
    }

    public Double getPrice() {
        return price;
    }

    /**
     * Returns the stored instance, not a copy; that object's fields are set only by its
     * constructor.
     */
    public DTOContractPurchaseOrder getContractPurchaseOrder() {
        return contractPurchaseOrder;
    }

    public DTOContractPurchaseOrderLine getContractPurchaseOrderLine() {
        return contractPurchaseOrderLine;
    }

}
