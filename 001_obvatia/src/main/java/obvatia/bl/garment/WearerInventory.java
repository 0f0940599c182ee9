/*
 * Holds one inventory line of a wearer employment. It covers the product with its size, finishing
 * method, special grade, emblem template and season; circulation, delivered, returned and
 * to-be-returned quantities; maximum, free-of-charge and loss-charge counts with their invoice
 * lines; rent-stop and product-conversion dates; and the contract purchase order. Previous limits,
 * price records and modifications are kept alongside. getModification is the only method that
 * computes anything: it scans allModifications for a sequence number. Every other method stores or
 * returns a value unchanged, so no quantity here is checked against another.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Wearer Inventory, a persistent object of the garment area.
 */
public class WearerInventory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Typed as WearerInvPrice, not IPOPrice as in WearerEmployment, so only inventory prices can
	 * be stored here.
	 */
	private WearerInvPrice actualPrice;
	/**
	 * A raw list that getModification casts element by element to WearerInventoryModification. Any
	 * other element type placed here through setAllModifications throws ClassCastException once
	 * the scan reaches it.
	 */
	private ArrayList allModifications;
	private ArrayList allWearerInventoryCredits;
	private int changesPerWeek;
	/**
	 * Three separate circulation counts. None is summed from the others here, so changing one
	 * leaves the rest as they were.
	 */
	private int circInvCOG;
	private int circInvLease;
	private int circInventory;
	private ContractPurchaseOrder contractPurchaseOrder;
	private ContractPurchaseOrderLine contractPurchaseOrderLine;
	/**
	 * Both dates are mutable java.sql.Date objects held by reference, so changing a returned
	 * instance changes this line.
	 */
	private Date dateActive;
	private Date dateInActive;
	private int decreaseInventory;
	/**
	 * Raw ArrayList returned by reference; the element type is not checked at compile time.
	 */
	private ArrayList defaultPrices;
	private int deliveredQtyPerInventory;
	private String destinationProductConversion;
	private int dispenseCredit;
	/**
	 * Two independent dates; setting one never adjusts the other.
	 */
	private Date dummyFlagDecreaseStartDate;
	private Date dummyFlagStartDate;
	/**
	 * This dummy invoice line and lossChargeInvoiceLine are separate references; both are null
	 * until set.
	 */
	private InvoiceLineProduct dummyLossChargeInvoiceLine;
	private boolean eligibleForWorkOrderGeneration;
	private EmblemTemplate emblemTemplate;
	private FinishingMethod finishingMethod;
	/**
	 * Nothing keeps freeOfChargerQty within maxFreeOfCharge; each holds whatever was last set.
	 */
	private int freeOfChargerQty;
	/**
	 * Four raw Hashtables whose key and value types are not fixed here. Hashtable rejects null
	 * keys and null values with NullPointerException, and its methods are synchronized, unlike the
	 * ArrayList fields.
	 */
	private Hashtable hashLossDecreaseInv;
	private Hashtable hashLossInactivePLPC;
	private Hashtable hashLossInactiveWearer;
	private Hashtable hashLossReplacement;
	private long issuedQuit;
	private Date lossChargeDate;
	private InvoiceLineProduct lossChargeInvoiceLine;
	/**
	 * Kept apart from lossChargeDate and the invoice lines; changing the count does not touch
	 * them.
	 */
	private int lossChargedQty;
	private int maxFreeOfCharge;
	private int maxInventory;
	private int numberOfSubstitutes;
	/**
	 * The old values change only through their own setters. setChangesPerWeek and setMaxInventory
	 * do not move the prior value into them.
	 */
	private int oldChangesPerWeek;
	private int oldMaxInventory;
	private boolean orderViaWeb;
	private int pendingOrder;
	private boolean personalizedGarment;
	private String phaseInProductCode;
	private ArrayList phaseInProductDescriptions;
	private String phaseInSizeCode;
	private ArrayList phaseInSizeDescriptions;
	private Product product;
	/**
	 * Three separate to-be-returned counts; none is derived from returnedQty or from the others.
	 */
	private int qtyToBeReturnedDecreaseFree;
	private int qtyToBeReturnedDecreaseMax;
	private int qtyToBeReturnedReplacement;
	private boolean reactivate;
	private String remark;
	/**
	 * A long with a getter but no link to the other fields; it reads 0 unless set elsewhere.
	 */
	private long remove;
	/**
	 * A plain long ID rather than an object reference; it reads 0 until set.
	 */
	private long rentStopDeactivatedByItem_ID;
	/**
	 * The String and store_replStillToBeCharged are independent fields, so setting one leaves the
	 * other unchanged.
	 */
	private String replStillToBeCharged;
	private int returnedQty;
	private Season season;
	private int selectFlagReturn;
	private SizeDefinition sizeDefinition;
	private QualityGrade specialGrade;
	/**
	 * The conversion start date and destinationProductConversion are set separately; nothing pairs
	 * them.
	 */
	private Date startDateProductConversion;
	private boolean store_replStillToBeCharged;
	/**
	 * A short, so only -32768 to 32767 fit.
	 */
	private short swingSuitStatus;
	/**
	 * The temporary rent-stop end and start are set independently, and nothing checks that the end
	 * follows the start.
	 */
	private Date temporaryRentStopEndDate;
	private Date temporaryRentStopStartDate;
	private int toBeOrdered;
	/**
	 * A back-reference. Setting it does not add this line to the employment's wearerInventories
	 * list.
	 */
	private WearerEmployment wearerEmployment;
	private WearerInvoiceCategory wearerInvoiceCategory;
	private WorkOrder workOrder;

	public WearerInventory() {
		super();
	}

	/**
	 * Forwards the ID to PersistentObject; lists and tables stay null until their setters run.
	 */
	public WearerInventory(long id) {
		super(id);
	}

	/**
	 * Returns the stored price object itself, so changes made through it affect this line.
	 */
	public WearerInvPrice getActualPrice() {
		return actualPrice;
	}

	public void setActualPrice(WearerInvPrice actualPrice) {
		this.actualPrice = actualPrice;
	}

	public ArrayList getAllModifications() {
		return allModifications;
	}

	public void setAllModifications(ArrayList allModifications) {
		this.allModifications = allModifications;
	}

	public void setAllWearerInventoryCredits(ArrayList allWearerInventoryCredits) {
		this.allWearerInventoryCredits = allWearerInventoryCredits;
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public int getCircInvCOG() {
		return circInvCOG;
	}

	public void setCircInvCOG(int circInvCOG) {
		this.circInvCOG = circInvCOG;
	}

	public void setCircInvLease(int circInvLease) {
		this.circInvLease = circInvLease;
	}

	public int getCircInventory() {
		return circInventory;
	}

	public void setCircInventory(int circInventory) {
		this.circInventory = circInventory;
	}

	public ContractPurchaseOrder getContractPurchaseOrder() {
		return contractPurchaseOrder;
	}

	public void setContractPurchaseOrder(ContractPurchaseOrder contractPurchaseOrder) {
		this.contractPurchaseOrder = contractPurchaseOrder;
	}

	public ContractPurchaseOrderLine getContractPurchaseOrderLine() {
		return contractPurchaseOrderLine;
	}

	public void setContractPurchaseOrderLine(ContractPurchaseOrderLine contractPurchaseOrderLine) {
		this.contractPurchaseOrderLine = contractPurchaseOrderLine;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInActive() {
		return dateInActive;
	}

	public void setDateInActive(Date dateInActive) {
		this.dateInActive = dateInActive;
	}

	public int getDecreaseInventory() {
		return decreaseInventory;
	}

	public void setDecreaseInventory(int decreaseInventory) {
		this.decreaseInventory = decreaseInventory;
	}

	public ArrayList getDefaultPrices() {
		return defaultPrices;
	}

	public void setDefaultPrices(ArrayList defaultPrices) {
		this.defaultPrices = defaultPrices;
	}

	public int getDeliveredQtyPerInventory() {
		return deliveredQtyPerInventory;
	}

	public void setDeliveredQtyPerInventory(int deliveredQtyPerInventory) {
		this.deliveredQtyPerInventory = deliveredQtyPerInventory;
	}

	public void setDestinationProductConversion(String destinationProductConversion) {
		this.destinationProductConversion = destinationProductConversion;
	}

	public int getDispenseCredit() {
		return dispenseCredit;
	}

	public void setDispenseCredit(int dispenseCredit) {
		this.dispenseCredit = dispenseCredit;
	}

	public Date getDummyFlagDecreaseStartDate() {
		return dummyFlagDecreaseStartDate;
	}

	public void setDummyFlagDecreaseStartDate(Date dummyFlagDecreaseStartDate) {
		this.dummyFlagDecreaseStartDate = dummyFlagDecreaseStartDate;
	}

	public Date getDummyFlagStartDate() {
		return dummyFlagStartDate;
	}

	public void setDummyFlagStartDate(Date dummyFlagStartDate) {
		this.dummyFlagStartDate = dummyFlagStartDate;
	}

	public InvoiceLineProduct getDummyLossChargeInvoiceLine() {
		return dummyLossChargeInvoiceLine;
	}

	public void setDummyLossChargeInvoiceLine(InvoiceLineProduct dummyLossChargeInvoiceLine) {
		this.dummyLossChargeInvoiceLine = dummyLossChargeInvoiceLine;
	}

	public void setEligibleForWorkOrderGeneration(boolean eligibleForWorkOrderGeneration) {
		this.eligibleForWorkOrderGeneration = eligibleForWorkOrderGeneration;
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getFreeOfChargerQty() {
		return freeOfChargerQty;
	}

	public void setFreeOfChargerQty(int freeOfChargerQty) {
		this.freeOfChargerQty = freeOfChargerQty;
	}

	/**
	 * Returns the live table, not a copy, so entries put in by a caller become part of this line's
	 * state.
	 */
	public Hashtable getHashLossDecreaseInv() {
		return hashLossDecreaseInv;
	}

	public void setHashLossDecreaseInv(Hashtable hashLossDecreaseInv) {
		this.hashLossDecreaseInv = hashLossDecreaseInv;
	}

	public Hashtable getHashLossInactivePLPC() {
		return hashLossInactivePLPC;
	}

	public void setHashLossInactivePLPC(Hashtable hashLossInactivePLPC) {
		this.hashLossInactivePLPC = hashLossInactivePLPC;
	}

	public Hashtable getHashLossInactiveWearer() {
		return hashLossInactiveWearer;
	}

	public void setHashLossInactiveWearer(Hashtable hashLossInactiveWearer) {
		this.hashLossInactiveWearer = hashLossInactiveWearer;
	}

	public Hashtable getHashLossReplacement() {
		return hashLossReplacement;
	}

	public void setHashLossReplacement(Hashtable hashLossReplacement) {
		this.hashLossReplacement = hashLossReplacement;
	}

	public long getIssuedQuit() {
		return issuedQuit;
	}

	public void setIssuedQuit(long issuedQuit) {
		this.issuedQuit = issuedQuit;
	}

	public Date getLossChargeDate() {
		return lossChargeDate;
	}

	public void setLossChargeDate(Date lossChargeDate) {
		this.lossChargeDate = lossChargeDate;
	}

	public InvoiceLineProduct getLossChargeInvoiceLine() {
		return lossChargeInvoiceLine;
	}

	public void setLossChargeInvoiceLine(InvoiceLineProduct lossChargeInvoiceLine) {
		this.lossChargeInvoiceLine = lossChargeInvoiceLine;
	}

	public int getLossChargedQty() {
		return lossChargedQty;
	}

	public void setLossChargedQty(int lossChargedQty) {
		this.lossChargedQty = lossChargedQty;
	}

	public int getMaxFreeOfCharge() {
		return maxFreeOfCharge;
	}

	public void setMaxFreeOfCharge(int maxFreeOfCharge) {
		this.maxFreeOfCharge = maxFreeOfCharge;
	}

	public int getMaxInventory() {
		return maxInventory;
	}

	public void setMaxInventory(int maxInventory) {
		this.maxInventory = maxInventory;
	}

	public int getNumberOfSubstitutes() {
		return numberOfSubstitutes;
	}

	public void setNumberOfSubstitutes(int numberOfSubstitutes) {
		this.numberOfSubstitutes = numberOfSubstitutes;
	}

	public int getOldChangesPerWeek() {
		return oldChangesPerWeek;
	}

	public void setOldChangesPerWeek(int oldChangesPerWeek) {
		this.oldChangesPerWeek = oldChangesPerWeek;
	}

	public int getOldMaxInventory() {
		return oldMaxInventory;
	}

	public void setOldMaxInventory(int oldMaxInventory) {
		this.oldMaxInventory = oldMaxInventory;
	}

	public void setOrderViaWeb(boolean orderViaWeb) {
		this.orderViaWeb = orderViaWeb;
	}

	public void setPendingOrder(int pendingOrder) {
		this.pendingOrder = pendingOrder;
	}

	public boolean isPersonalizedGarment() {
		return personalizedGarment;
	}

	public void setPersonalizedGarment(boolean personalizedGarment) {
		this.personalizedGarment = personalizedGarment;
	}

	public void setPhaseInProductCode(String phaseInProductCode) {
		this.phaseInProductCode = phaseInProductCode;
	}

	public void setPhaseInProductDescriptions(ArrayList phaseInProductDescriptions) {
		this.phaseInProductDescriptions = phaseInProductDescriptions;
	}

	public void setPhaseInSizeCode(String phaseInSizeCode) {
		this.phaseInSizeCode = phaseInSizeCode;
	}

	public void setPhaseInSizeDescriptions(ArrayList phaseInSizeDescriptions) {
		this.phaseInSizeDescriptions = phaseInSizeDescriptions;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQtyToBeReturnedDecreaseFree() {
		return qtyToBeReturnedDecreaseFree;
	}

	public void setQtyToBeReturnedDecreaseFree(int qtyToBeReturnedDecreaseFree) {
		this.qtyToBeReturnedDecreaseFree = qtyToBeReturnedDecreaseFree;
	}

	public int getQtyToBeReturnedDecreaseMax() {
		return qtyToBeReturnedDecreaseMax;
	}

	public void setQtyToBeReturnedDecreaseMax(int qtyToBeReturnedDecreaseMax) {
		this.qtyToBeReturnedDecreaseMax = qtyToBeReturnedDecreaseMax;
	}

	public int getQtyToBeReturnedReplacement() {
		return qtyToBeReturnedReplacement;
	}

	public void setQtyToBeReturnedReplacement(int qtyToBeReturnedReplacement) {
		this.qtyToBeReturnedReplacement = qtyToBeReturnedReplacement;
	}

	public boolean isReactivate() {
		return reactivate;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getRemove() {
		return remove;
	}

	public long getRentStopDeactivatedByItem_ID() {
		return rentStopDeactivatedByItem_ID;
	}

	public void setRentStopDeactivatedByItem_ID(long rentStopDeactivatedByItem_ID) {
		this.rentStopDeactivatedByItem_ID = rentStopDeactivatedByItem_ID;
	}

	public String getReplStillToBeCharged() {
		return replStillToBeCharged;
	}

	public void setReplStillToBeCharged(String replStillToBeCharged) {
		this.replStillToBeCharged = replStillToBeCharged;
	}

	public int getReturnedQty() {
		return returnedQty;
	}

	public void setReturnedQty(int returnedQty) {
		this.returnedQty = returnedQty;
	}

	public Season getSeason() {
		return season;
	}

	public void setSeason(Season season) {
		this.season = season;
	}

	public int getSelectFlagReturn() {
		return selectFlagReturn;
	}

	public void setSelectFlagReturn(int selectFlagReturn) {
		this.selectFlagReturn = selectFlagReturn;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public QualityGrade getSpecialGrade() {
		return specialGrade;
	}

	public void setSpecialGrade(QualityGrade specialGrade) {
		this.specialGrade = specialGrade;
	}

	public Date getStartDateProductConversion() {
		return startDateProductConversion;
	}

	public void setStartDateProductConversion(Date startDateProductConversion) {
		this.startDateProductConversion = startDateProductConversion;
	}

	public boolean isStore_replStillToBeCharged() {
		return store_replStillToBeCharged;
	}

	public void setStore_replStillToBeCharged(boolean store_replStillToBeCharged) {
		this.store_replStillToBeCharged = store_replStillToBeCharged;
	}

	public short getSwingSuitStatus() {
		return swingSuitStatus;
	}

	public void setSwingSuitStatus(short swingSuitStatus) {
		this.swingSuitStatus = swingSuitStatus;
	}

	public Date getTemporaryRentStopEndDate() {
		return temporaryRentStopEndDate;
	}

	public void setTemporaryRentStopEndDate(Date temporaryRentStopEndDate) {
		this.temporaryRentStopEndDate = temporaryRentStopEndDate;
	}

	public Date getTemporaryRentStopStartDate() {
		return temporaryRentStopStartDate;
	}

	public void setTemporaryRentStopStartDate(Date temporaryRentStopStartDate) {
		this.temporaryRentStopStartDate = temporaryRentStopStartDate;
	}

	public void setToBeOrdered(int toBeOrdered) {
		this.toBeOrdered = toBeOrdered;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public WearerInvoiceCategory getWearerInvoiceCategory() {
		return wearerInvoiceCategory;
	}

	public void setWearerInvoiceCategory(WearerInvoiceCategory wearerInvoiceCategory) {
		this.wearerInvoiceCategory = wearerInvoiceCategory;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	/**
	 * Sets the flag read by isReactivate; no other field changes with it.
	 */
	public void setReactivate(boolean reactivate) {
		this.reactivate = reactivate;
	}

	/**
	 * The modification at the given place (1 to 3) of this inventory line, or null.
	 */
	public WearerInventoryModification getModification(short sequenceNumber) {
		// A list that was never set is treated like an empty one, so the method returns null
		// instead of throwing.
		if (allModifications == null)
			return null;
		// A linear scan in list order. With duplicates the first match wins; for example, two
		// entries numbered 2 give back the one stored earlier.
		for (Object o : allModifications) {
			WearerInventoryModification m = (WearerInventoryModification) o;
			// Compares with ==, and nothing restricts the range, so a number that no entry carries
			// simply falls through.
			if (m.getSequenceNumber() == sequenceNumber)
				return m;
		}
		// Reached for an empty list or when no entry matches; callers must test the result for
		// null.
		return null;
	}
}
