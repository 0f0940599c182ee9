/*
 * Holds the data of one invoice line as a plain persistent entity: amounts, quantities, prices and
 * flags, links to the invoice header, contract purchase order, cost center, tax group and turnover
 * group, and lists of child records such as details, activities, additions, client rents and
 * adjustments. Almost every member only stores or returns a field as given, with no validation and
 * no derived values. Logic lives only in the static type check and in
 * fillDefaultValuesMinInvoiceAmount, which reads amount, so amount must be set before it is
 * called. Other classes in this package extend this class with fields of their own.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;

/**
 * InvoiceLine entity.
 */
public class InvoiceLine extends PersistentObject {
    /**
     * Fixed at 1, so a serialized instance still deserializes after compatible changes; changing
     * the value makes previously serialized lines fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The adjustment values are stored beside amount, billedQty and price, but no method here
     * derives one set from the other, so callers must keep them consistent.
     */
    private double adjustmentAmount;
    private double adjustmentBilledQty;
    private double adjustmentPDAAmount;
    private boolean adjustmentPermitted;
    private double adjustmentPrice;
    private ReasonCode adjustmentReason;
    /**
     * The lists start empty rather than null, so a new line returns a usable empty list from each
     * getter; they are raw ArrayLists, so any element type is accepted and readers must cast.
     */
    private ArrayList allAdjustments = new ArrayList();
    private ArrayList allBusinessUnitsForInvoiceLineActivities = new ArrayList();
    private ArrayList allCostCenterInvoiceLines = new ArrayList();
    private ArrayList allCostCenterReportLines = new ArrayList();
    private ArrayList allCostReportExtraInfoLines = new ArrayList();
    private ArrayList allInvoiceLineActivities = new ArrayList();
    private ArrayList allInvoiceLineAdditions = new ArrayList();
    private ArrayList allInvoiceLineClientRents = new ArrayList();
    private ArrayList allInvoiceLineDetails = new ArrayList();
    private ArrayList allSpecialCharges = new ArrayList();
    /**
     * amount, billedQty and price are independent: setting one never recomputes another, so
     * billedQty 3 with price 10 does not make amount 30 unless a caller sets it.
     */
    private double amount;
    /**
     * Unlike the lists this map starts null, and the getter returns null until the setter has been
     * called.
     */
    private HashMap amountPerCustomerTurnoverGroupAndBU;
    private double billedQty;
    private String budgetCode;
    private String code;
    private double contractCoefficient;
    private ContractPurchaseOrder contractPO;
    private ContractPurchaseOrderLine contractPOLine;
    private CostCenter costCenter;
    private boolean credit;
    /**
     * Points to another InvoiceLine; nothing in this class ties it to the credit flag, so the two
     * are set separately.
     */
    private InvoiceLine creditedInvoiceLine;
    private String description;
    private double discountPercentage;
    private boolean extend;
    private boolean generated;
    private boolean includeInMinimumInvoiceAmountCalculation;
    private String inventoryCategoryCode;
    private long inventoryCategoryID;
    private InvoiceHeader invoiceHeader;
    private long invoiceLineSubType;
    private InvoiceLineType invoiceLineType;
    private String invoicelineSubTypeDescription;
    private int lineNumber;
    private int lossWeeksToGo;
    /**
     * Kept apart from amount; setAmount leaves it untouched, so it keeps whatever value a caller
     * last stored.
     */
    private double originalAmount;
    private InvoiceLineType parentInvoiceLineType;
    private double price;
    private BusinessUnit processingBusinessUnit;
    private String remark;
    private int repairNumberOfMinutes;
    private double repairPricePerMinute;
    private int service;
    /**
     * A separate value from service; it is not read from invoiceLineType here, only stored through
     * its setter.
     */
    private int serviceFromInvoiceLineType;
    private boolean subjectToMinimum;
    private TaxGroup taxGroup;
    private int taxType;
    private long temporarDummyID;
    private TurnoverGroup turnoverGroup;

    /**
     * Leaves every field at its Java default (0, false or null) apart from the list fields, which
     * start empty.
     */
    public InvoiceLine() {
        super();
    }

    /**
     * Passes the id to PersistentObject; all other fields start at their defaults, as with the
     * no-argument constructor.
     */
    public InvoiceLine(long id) {
        super(id);
    }

    public double getAdjustmentAmount() {
        return adjustmentAmount;
    }

    public void setAdjustmentAmount(double adjustmentAmount) {
        this.adjustmentAmount = adjustmentAmount;
    }

    public double getAdjustmentBilledQty() {
        return adjustmentBilledQty;
    }

    public void setAdjustmentBilledQty(double adjustmentBilledQty) {
        this.adjustmentBilledQty = adjustmentBilledQty;
    }

    public double getAdjustmentPDAAmount() {
        return adjustmentPDAAmount;
    }

    public void setAdjustmentPDAAmount(double adjustmentPDAAmount) {
        this.adjustmentPDAAmount = adjustmentPDAAmount;
    }

    public boolean isAdjustmentPermitted() {
        return adjustmentPermitted;
    }

    public void setAdjustmentPermitted(boolean adjustmentPermitted) {
        this.adjustmentPermitted = adjustmentPermitted;
    }

    public double getAdjustmentPrice() {
        return adjustmentPrice;
    }

    public void setAdjustmentPrice(double adjustmentPrice) {
        this.adjustmentPrice = adjustmentPrice;
    }

    public ReasonCode getAdjustmentReason() {
        return adjustmentReason;
    }

    public void setAdjustmentReason(ReasonCode adjustmentReason) {
        this.adjustmentReason = adjustmentReason;
    }

    /**
     * Returns the list object itself, not a copy, so adding to or removing from the result changes
     * this line's adjustments.
     */
    public ArrayList getAllAdjustments() {
        return allAdjustments;
    }

    /**
     * Stores the given list reference as is; passing null makes the getter return null instead of
     * an empty list.
     */
    public void setAllAdjustments(ArrayList allAdjustments) {
        this.allAdjustments = allAdjustments;
    }

    public ArrayList getAllBusinessUnitsForInvoiceLineActivities() {
        return allBusinessUnitsForInvoiceLineActivities;
    }

    public void setAllBusinessUnitsForInvoiceLineActivities(ArrayList allBusinessUnitsForInvoiceLineActivities) {
        this.allBusinessUnitsForInvoiceLineActivities = allBusinessUnitsForInvoiceLineActivities;
    }

    public ArrayList getAllCostCenterInvoiceLines() {
        return allCostCenterInvoiceLines;
    }

    public void setAllCostCenterInvoiceLines(ArrayList allCostCenterInvoiceLines) {
        this.allCostCenterInvoiceLines = allCostCenterInvoiceLines;
    }

    public ArrayList getAllCostCenterReportLines() {
        return allCostCenterReportLines;
    }

    public void setAllCostCenterReportLines(ArrayList allCostCenterReportLines) {
        this.allCostCenterReportLines = allCostCenterReportLines;
    }

    public ArrayList getAllCostReportExtraInfoLines() {
        return allCostReportExtraInfoLines;
    }

    public void setAllCostReportExtraInfoLines(ArrayList allCostReportExtraInfoLines) {
        this.allCostReportExtraInfoLines = allCostReportExtraInfoLines;
    }

    /**
     * Returns the live list; an InvoiceLineActivity's own invoiceLine reference is not set by
     * adding it here.
     */
    public ArrayList getAllInvoiceLineActivities() {
        return allInvoiceLineActivities;
    }

    public void setAllInvoiceLineActivities(ArrayList allInvoiceLineActivities) {
        this.allInvoiceLineActivities = allInvoiceLineActivities;
    }

    public ArrayList getAllInvoiceLineAdditions() {
        return allInvoiceLineAdditions;
    }

    public void setAllInvoiceLineAdditions(ArrayList allInvoiceLineAdditions) {
        this.allInvoiceLineAdditions = allInvoiceLineAdditions;
    }

    public ArrayList getAllInvoiceLineClientRents() {
        return allInvoiceLineClientRents;
    }

    public void setAllInvoiceLineClientRents(ArrayList allInvoiceLineClientRents) {
        this.allInvoiceLineClientRents = allInvoiceLineClientRents;
    }

    public ArrayList getAllInvoiceLineDetails() {
        return allInvoiceLineDetails;
    }

    public void setAllInvoiceLineDetails(ArrayList allInvoiceLineDetails) {
        this.allInvoiceLineDetails = allInvoiceLineDetails;
    }

    public ArrayList getAllSpecialCharges() {
        return allSpecialCharges;
    }

    public void setAllSpecialCharges(ArrayList allSpecialCharges) {
        this.allSpecialCharges = allSpecialCharges;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public HashMap getAmountPerCustomerTurnoverGroupAndBU() {
        return amountPerCustomerTurnoverGroupAndBU;
    }

    /**
     * Replaces the whole map reference; later changes to the passed map show through the getter.
     */
    public void setAmountPerCustomerTurnoverGroupAndBU(HashMap amountPerCustomerTurnoverGroupAndBU) {
        this.amountPerCustomerTurnoverGroupAndBU = amountPerCustomerTurnoverGroupAndBU;
    }

    public double getBilledQty() {
        return billedQty;
    }

    public void setBilledQty(double billedQty) {
        this.billedQty = billedQty;
    }

    public String getBudgetCode() {
        return budgetCode;
    }

    public void setBudgetCode(String budgetCode) {
        this.budgetCode = budgetCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getContractCoefficient() {
        return contractCoefficient;
    }

    public void setContractCoefficient(double contractCoefficient) {
        this.contractCoefficient = contractCoefficient;
    }

    public ContractPurchaseOrder getContractPO() {
        return contractPO;
    }

    public void setContractPO(ContractPurchaseOrder contractPO) {
        this.contractPO = contractPO;
    }

    public ContractPurchaseOrderLine getContractPOLine() {
        return contractPOLine;
    }

    public void setContractPOLine(ContractPurchaseOrderLine contractPOLine) {
        this.contractPOLine = contractPOLine;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public boolean isCredit() {
        return credit;
    }

    public void setCredit(boolean credit) {
        this.credit = credit;
    }

    public InvoiceLine getCreditedInvoiceLine() {
        return creditedInvoiceLine;
    }

    public void setCreditedInvoiceLine(InvoiceLine creditedInvoiceLine) {
        this.creditedInvoiceLine = creditedInvoiceLine;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getDiscountPercentage() {
        return discountPercentage;
    }

    public void setDiscountPercentage(double discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public boolean isExtend() {
        return extend;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }

    public boolean isGenerated() {
        return generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    /**
     * Independent of subjectToMinimum; fillDefaultValuesMinInvoiceAmount clears that flag but
     * leaves this one as it was.
     */
    public boolean isIncludeInMinimumInvoiceAmountCalculation() {
        return includeInMinimumInvoiceAmountCalculation;
    }

    public void setIncludeInMinimumInvoiceAmountCalculation(boolean includeInMinimumInvoiceAmountCalculation) {
        this.includeInMinimumInvoiceAmountCalculation = includeInMinimumInvoiceAmountCalculation;
    }

    public String getInventoryCategoryCode() {
        return inventoryCategoryCode;
    }

    public void setInventoryCategoryCode(String inventoryCategoryCode) {
        this.inventoryCategoryCode = inventoryCategoryCode;
    }

    public long getInventoryCategoryID() {
        return inventoryCategoryID;
    }

    public void setInventoryCategoryID(long inventoryCategoryID) {
        this.inventoryCategoryID = inventoryCategoryID;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    /**
     * Stored apart from invoicelineSubTypeDescription; setting the id does not update the
     * description.
     */
    public long getInvoiceLineSubType() {
        return invoiceLineSubType;
    }

    public void setInvoiceLineSubType(long invoiceLineSubType) {
        this.invoiceLineSubType = invoiceLineSubType;
    }

    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public String getInvoicelineSubTypeDescription() {
        return invoicelineSubTypeDescription;
    }

    public void setInvoicelineSubTypeDescription(String invoicelineSubTypeDescription) {
        this.invoicelineSubTypeDescription = invoicelineSubTypeDescription;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLossWeeksToGo() {
        return lossWeeksToGo;
    }

    public void setLossWeeksToGo(int lossWeeksToGo) {
        this.lossWeeksToGo = lossWeeksToGo;
    }

    public double getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(double originalAmount) {
        this.originalAmount = originalAmount;
    }

    public InvoiceLineType getParentInvoiceLineType() {
        return parentInvoiceLineType;
    }

    public void setParentInvoiceLineType(InvoiceLineType parentInvoiceLineType) {
        this.parentInvoiceLineType = parentInvoiceLineType;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public BusinessUnit getProcessingBusinessUnit() {
        return processingBusinessUnit;
    }

    public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit) {
        this.processingBusinessUnit = processingBusinessUnit;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Minutes and price per minute are only stored: 30 minutes at 0.80 does not set amount to 24,
     * which a caller must do.
     */
    public int getRepairNumberOfMinutes() {
        return repairNumberOfMinutes;
    }

    public void setRepairNumberOfMinutes(int repairNumberOfMinutes) {
        this.repairNumberOfMinutes = repairNumberOfMinutes;
    }

    public double getRepairPricePerMinute() {
        return repairPricePerMinute;
    }

    public void setRepairPricePerMinute(double repairPricePerMinute) {
        this.repairPricePerMinute = repairPricePerMinute;
    }

    public int getService() {
        return service;
    }

    public void setService(int service) {
        this.service = service;
    }

    public int getServiceFromInvoiceLineType() {
        return serviceFromInvoiceLineType;
    }

    public void setServiceFromInvoiceLineType(int serviceFromInvoiceLineType) {
        this.serviceFromInvoiceLineType = serviceFromInvoiceLineType;
    }

    public boolean isSubjectToMinimum() {
        return subjectToMinimum;
    }

    public void setSubjectToMinimum(boolean subjectToMinimum) {
        this.subjectToMinimum = subjectToMinimum;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public int getTaxType() {
        return taxType;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    public long getTemporarDummyID() {
        return temporarDummyID;
    }

    public void setTemporarDummyID(long temporarDummyID) {
        this.temporarDummyID = temporarDummyID;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    /**
     * Line types shown and stored as product lines (the others are various lines).
     */
    public static boolean isInvoiceLineProduct(int type) {
        // Only the listed codes return true, for example 22 gives true and 3 gives false; the
        // method is static and takes a plain int, so callers pass a code from outside the
        // invoiceLineType object.
        switch (type) {
            case 1: case 2: case 5: case 7: case 9: case 11: case 22: case 26: case 30:
                return true;
            default:
                return false;
        }
    }

    /**
     * Defaults of a line that tops an invoice up to its minimum amount: one unit at the amount.
     */
    public void fillDefaultValuesMinInvoiceAmount() {
        // One unit at a price equal to the amount keeps quantity times price equal to the amount:
        // amount 37.50 gives billedQty 1 and price 37.50.
        setBilledQty(1);
        // Reads amount, so setAmount must come first; if amount was never set, price becomes 0.
        setPrice(getAmount());
        // Zero discount so the priced amount is not reduced below the amount just copied into
        // price.
        setDiscountPercentage(0);
        // Cleared so this generated line is flagged as not subject to the minimum itself.
        setSubjectToMinimum(false);
        // Marked generated; amount, includeInMinimumInvoiceAmountCalculation and every other field
        // keep their previous values.
        setGenerated(true);
    }
}
