/*
 * Holds the settings of a reason code: many boolean flags and int codes, a code and reason group,
 * links to an ExtStockTransType and an OrderPriority, and a list of per-business-unit stock room
 * entries. fillDefaultValues resets all of these before a screen fills them again. The stock room
 * list grows through addStockRoomsPerReasonCode or is replaced by its setter. getDefaultStockroom
 * and isFixedStockRoom both find the entry for one business unit through the same private search.
 * getForeignDescriptions filters the superclass's descriptions by language.
 */
package obvatia.bl.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

/**
 * Reason Code, a persistent object of the garment area.
 */
public class ReasonCode extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * Flags start as false and int codes as 0 both on construction and after fillDefaultValues, so
	 * a new object and a reset one agree.
	 */
	private boolean adjustCircFromFixedDelivery;
	private boolean adjustLoss;
	private boolean adjustReturned;
	private boolean affectCurrentInvoice;
	private boolean affectNextInvoice;
	private boolean allowPrepCharges;
	private boolean calculateRentOnStock;
	/**
	 * Stored as any int; the setter enforces no range.
	 */
	private int cancelInvoice;
	private boolean cancelORPackDelNote;
	private boolean chargeEmblem;
	private int chargeResidualInsurance;
	private boolean chargeResidualValue;
	private boolean chargeRestockingFee;
	/**
	 * Reset to null by fillDefaultValues; nothing here checks that it is unique or non-empty.
	 */
	private String code;
	private boolean correctDeliveryHistory;
	private boolean customerUndelivered;
	private boolean defaultReasonForLabeling;
	private boolean defaultReasonUndoReceivePO;
	private boolean defaultReceiveSDOPush;
	private boolean driverSales;
	private boolean excludeExcessCharge;
	private boolean excludeScrutinyCheck;
	private boolean exportToHandHeld;
	/**
	 * Link to another persistent object; it may be null, and fillDefaultValues sets it back to
	 * null.
	 */
	private ExtStockTransType extStockTransType;
	/**
	 * Read by QualityGrade.determineDefaultGrade: when set, the customer's first-issue grade
	 * becomes the first candidate for the default grade.
	 */
	private boolean firstIssue;
	private boolean garmentReason;
	private boolean internetSelectable;
	/**
	 * inventoryTrigger, invoiceAdjustment and invoiceCategory are also free ints whose setters
	 * keep no range.
	 */
	private int inventoryTrigger;
	private int invoiceAdjustment;
	private int invoiceCategory;
	private boolean linenReason;
	private boolean packReason;
	private boolean phaseInOutProducts;
	private boolean priorityActive;
	/**
	 * priorityCode, priorityColor and priorityDescription are reset to null by fillDefaultValues,
	 * so callers of getPriorityDescription must allow for null.
	 */
	private String priorityCode;
	private String priorityColor;
	private String priorityDescription;
	private boolean processLostItems;
	private OrderPriority purchaseOrderPriority;
	private boolean reasonForAPO;
	private boolean reasonForMainOrder;
	private String reasonGroup;
	private boolean reasonMakeCOGUniqueItem;
	private boolean regPhysicalStockTrans;
	private boolean residentialReason;
	private boolean sampleIssue;
	private int sequenceNumber;
	private boolean serviceTruck;
	private String sortAddress;
	private boolean stockInventoryTransaction;
	private boolean stockReplenishmentReason;
	/**
	 * Raw list that may hold only StockroomsPerReasonCode entries, because the lookup casts each
	 * element. It starts empty, so adding and looking up work on a new object.
	 */
	private ArrayList stockRoomsPerReasonCode = new ArrayList();

	public ReasonCode() {
		super();
	}

	/**
	 * Passes the id to the superclass; the fields here keep their Java defaults until set.
	 */
	public ReasonCode(long id) {
		super(id);
	}

	public boolean isAdjustCircFromFixedDelivery() {
		return adjustCircFromFixedDelivery;
	}

	public void setAdjustCircFromFixedDelivery(boolean adjustCircFromFixedDelivery) {
		this.adjustCircFromFixedDelivery = adjustCircFromFixedDelivery;
	}

	public boolean isAdjustLoss() {
		return adjustLoss;
	}

	public void setAdjustLoss(boolean adjustLoss) {
		this.adjustLoss = adjustLoss;
	}

	public boolean isAdjustReturned() {
		return adjustReturned;
	}

	public void setAdjustReturned(boolean adjustReturned) {
		this.adjustReturned = adjustReturned;
	}

	public boolean isAffectCurrentInvoice() {
		return affectCurrentInvoice;
	}

	public void setAffectCurrentInvoice(boolean affectCurrentInvoice) {
		this.affectCurrentInvoice = affectCurrentInvoice;
	}

	public boolean isAffectNextInvoice() {
		return affectNextInvoice;
	}

	public void setAffectNextInvoice(boolean affectNextInvoice) {
		this.affectNextInvoice = affectNextInvoice;
	}

	public boolean isAllowPrepCharges() {
		return allowPrepCharges;
	}

	public void setAllowPrepCharges(boolean allowPrepCharges) {
		this.allowPrepCharges = allowPrepCharges;
	}

	public boolean isCalculateRentOnStock() {
		return calculateRentOnStock;
	}

	public void setCalculateRentOnStock(boolean calculateRentOnStock) {
		this.calculateRentOnStock = calculateRentOnStock;
	}

	public int getCancelInvoice() {
		return cancelInvoice;
	}

	public void setCancelInvoice(int cancelInvoice) {
		this.cancelInvoice = cancelInvoice;
	}

	public boolean isCancelORPackDelNote() {
		return cancelORPackDelNote;
	}

	public void setCancelORPackDelNote(boolean cancelORPackDelNote) {
		this.cancelORPackDelNote = cancelORPackDelNote;
	}

	public boolean isChargeEmblem() {
		return chargeEmblem;
	}

	public void setChargeEmblem(boolean chargeEmblem) {
		this.chargeEmblem = chargeEmblem;
	}

	public int getChargeResidualInsurance() {
		return chargeResidualInsurance;
	}

	public void setChargeResidualInsurance(int chargeResidualInsurance) {
		this.chargeResidualInsurance = chargeResidualInsurance;
	}

	public boolean isChargeResidualValue() {
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue) {
		this.chargeResidualValue = chargeResidualValue;
	}

	public boolean isChargeRestockingFee() {
		return chargeRestockingFee;
	}

	public void setChargeRestockingFee(boolean chargeRestockingFee) {
		this.chargeRestockingFee = chargeRestockingFee;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isCorrectDeliveryHistory() {
		return correctDeliveryHistory;
	}

	public void setCorrectDeliveryHistory(boolean correctDeliveryHistory) {
		this.correctDeliveryHistory = correctDeliveryHistory;
	}

	public boolean isCustomerUndelivered() {
		return customerUndelivered;
	}

	public void setCustomerUndelivered(boolean customerUndelivered) {
		this.customerUndelivered = customerUndelivered;
	}

	public boolean isDefaultReasonForLabeling() {
		return defaultReasonForLabeling;
	}

	public void setDefaultReasonForLabeling(boolean defaultReasonForLabeling) {
		this.defaultReasonForLabeling = defaultReasonForLabeling;
	}

	public boolean isDefaultReasonUndoReceivePO() {
		return defaultReasonUndoReceivePO;
	}

	public void setDefaultReasonUndoReceivePO(boolean defaultReasonUndoReceivePO) {
		this.defaultReasonUndoReceivePO = defaultReasonUndoReceivePO;
	}

	public boolean isDefaultReceiveSDOPush() {
		return defaultReceiveSDOPush;
	}

	public void setDefaultReceiveSDOPush(boolean defaultReceiveSDOPush) {
		this.defaultReceiveSDOPush = defaultReceiveSDOPush;
	}

	public boolean isDriverSales() {
		return driverSales;
	}

	public void setDriverSales(boolean driverSales) {
		this.driverSales = driverSales;
	}

	public boolean isExcludeExcessCharge() {
		return excludeExcessCharge;
	}

	public void setExcludeExcessCharge(boolean excludeExcessCharge) {
		this.excludeExcessCharge = excludeExcessCharge;
	}

	public boolean isExcludeScrutinyCheck() {
		return excludeScrutinyCheck;
	}

	public void setExcludeScrutinyCheck(boolean excludeScrutinyCheck) {
		this.excludeScrutinyCheck = excludeScrutinyCheck;
	}

	public boolean isExportToHandHeld() {
		return exportToHandHeld;
	}

	public void setExportToHandHeld(boolean exportToHandHeld) {
		this.exportToHandHeld = exportToHandHeld;
	}

	public ExtStockTransType getExtStockTransType() {
		return extStockTransType;
	}

	public void setExtStockTransType(ExtStockTransType extStockTransType) {
		this.extStockTransType = extStockTransType;
	}

	public boolean isFirstIssue() {
		return firstIssue;
	}

	public void setFirstIssue(boolean firstIssue) {
		this.firstIssue = firstIssue;
	}

	public boolean isGarmentReason() {
		return garmentReason;
	}

	public void setGarmentReason(boolean garmentReason) {
		this.garmentReason = garmentReason;
	}

	public boolean isInternetSelectable() {
		return internetSelectable;
	}

	public void setInternetSelectable(boolean internetSelectable) {
		this.internetSelectable = internetSelectable;
	}

	public int getInventoryTrigger() {
		return inventoryTrigger;
	}

	public void setInventoryTrigger(int inventoryTrigger) {
		this.inventoryTrigger = inventoryTrigger;
	}

	public int getInvoiceAdjustment() {
		return invoiceAdjustment;
	}

	public void setInvoiceAdjustment(int invoiceAdjustment) {
		this.invoiceAdjustment = invoiceAdjustment;
	}

	public int getInvoiceCategory() {
		return invoiceCategory;
	}

	public void setInvoiceCategory(int invoiceCategory) {
		this.invoiceCategory = invoiceCategory;
	}

	public boolean isLinenReason() {
		return linenReason;
	}

	public void setLinenReason(boolean linenReason) {
		this.linenReason = linenReason;
	}

	public boolean isPackReason() {
		return packReason;
	}

	public void setPackReason(boolean packReason) {
		this.packReason = packReason;
	}

	public boolean isPhaseInOutProducts() {
		return phaseInOutProducts;
	}

	public void setPhaseInOutProducts(boolean phaseInOutProducts) {
		this.phaseInOutProducts = phaseInOutProducts;
	}

	public void setPriorityActive(boolean priorityActive) {
		this.priorityActive = priorityActive;
	}

	public void setPriorityCode(String priorityCode) {
		this.priorityCode = priorityCode;
	}

	public void setPriorityColor(String priorityColor) {
		this.priorityColor = priorityColor;
	}

	public void setPriorityDescription(String priorityDescription) {
		this.priorityDescription = priorityDescription;
	}

	public boolean isProcessLostItems() {
		return processLostItems;
	}

	public void setProcessLostItems(boolean processLostItems) {
		this.processLostItems = processLostItems;
	}

	public OrderPriority getPurchaseOrderPriority() {
		return purchaseOrderPriority;
	}

	public void setPurchaseOrderPriority(OrderPriority purchaseOrderPriority) {
		this.purchaseOrderPriority = purchaseOrderPriority;
	}

	public boolean isReasonForAPO() {
		return reasonForAPO;
	}

	public void setReasonForAPO(boolean reasonForAPO) {
		this.reasonForAPO = reasonForAPO;
	}

	public boolean isReasonForMainOrder() {
		return reasonForMainOrder;
	}

	public void setReasonForMainOrder(boolean reasonForMainOrder) {
		this.reasonForMainOrder = reasonForMainOrder;
	}

	public String getReasonGroup() {
		return reasonGroup;
	}

	public void setReasonGroup(String reasonGroup) {
		this.reasonGroup = reasonGroup;
	}

	public boolean isReasonMakeCOGUniqueItem() {
		return reasonMakeCOGUniqueItem;
	}

	public void setReasonMakeCOGUniqueItem(boolean reasonMakeCOGUniqueItem) {
		this.reasonMakeCOGUniqueItem = reasonMakeCOGUniqueItem;
	}

	public boolean isRegPhysicalStockTrans() {
		return regPhysicalStockTrans;
	}

	public void setRegPhysicalStockTrans(boolean regPhysicalStockTrans) {
		this.regPhysicalStockTrans = regPhysicalStockTrans;
	}

	public boolean isResidentialReason() {
		return residentialReason;
	}

	public void setResidentialReason(boolean residentialReason) {
		this.residentialReason = residentialReason;
	}

	public boolean isSampleIssue() {
		return sampleIssue;
	}

	public void setSampleIssue(boolean sampleIssue) {
		this.sampleIssue = sampleIssue;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isServiceTruck() {
		return serviceTruck;
	}

	public void setServiceTruck(boolean serviceTruck) {
		this.serviceTruck = serviceTruck;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public boolean isStockInventoryTransaction() {
		return stockInventoryTransaction;
	}

	public void setStockInventoryTransaction(boolean stockInventoryTransaction) {
		this.stockInventoryTransaction = stockInventoryTransaction;
	}

	public boolean isStockReplenishmentReason() {
		return stockReplenishmentReason;
	}

	public void setStockReplenishmentReason(boolean stockReplenishmentReason) {
		this.stockReplenishmentReason = stockReplenishmentReason;
	}

	/**
	 * Keeps the given list itself, not a copy, so later changes by the caller show in lookups. The
	 * list must not be null because the lookups iterate it directly.
	 */
	public void setStockRoomsPerReasonCode(ArrayList stockRoomsPerReasonCode) {
		this.stockRoomsPerReasonCode = stockRoomsPerReasonCode;
	}

	public String getPriorityDescription() {
		return priorityDescription;
	}

	/**
	 * Sets every value to its default, before the screen values are copied in.
	 */
	public void fillDefaultValues() {
		// Only fields declared in this class are reset; whatever the superclass holds, such as the
		// id, stays as it is.
		adjustCircFromFixedDelivery = false;
		adjustLoss = false;
		adjustReturned = false;
		affectCurrentInvoice = false;
		affectNextInvoice = false;
		allowPrepCharges = false;
		calculateRentOnStock = false;
		cancelInvoice = 0;
		cancelORPackDelNote = false;
		chargeEmblem = false;
		chargeResidualInsurance = 0;
		chargeResidualValue = false;
		chargeRestockingFee = false;
		// Strings and object links go back to null, not to empty values.
		code = null;
		correctDeliveryHistory = false;
		customerUndelivered = false;
		defaultReasonForLabeling = false;
		defaultReasonUndoReceivePO = false;
		defaultReceiveSDOPush = false;
		driverSales = false;
		excludeExcessCharge = false;
		excludeScrutinyCheck = false;
		exportToHandHeld = false;
		extStockTransType = null;
		firstIssue = false;
		garmentReason = false;
		internetSelectable = false;
		inventoryTrigger = 0;
		invoiceAdjustment = 0;
		invoiceCategory = 0;
		linenReason = false;
		packReason = false;
		phaseInOutProducts = false;
		priorityActive = false;
		priorityCode = null;
		priorityColor = null;
		priorityDescription = null;
		processLostItems = false;
		purchaseOrderPriority = null;
		reasonForAPO = false;
		reasonForMainOrder = false;
		reasonGroup = null;
		reasonMakeCOGUniqueItem = false;
		regPhysicalStockTrans = false;
		residentialReason = false;
		sampleIssue = false;
		sequenceNumber = 0;
		serviceTruck = false;
		sortAddress = null;
		stockInventoryTransaction = false;
		stockReplenishmentReason = false;
		// A new empty list rather than clear(), so a list obtained earlier from the getter or
		// passed to the setter keeps its entries and is no longer used by this object.
		stockRoomsPerReasonCode = new ArrayList();
	}

	public void addStockRoomsPerReasonCode(StockroomsPerReasonCode stockroomsPerReasonCode) {
		// Appends without a duplicate check. Because the lookup returns the first entry for a
		// business unit, a later entry for the same unit is never found.
		stockRoomsPerReasonCode.add(stockroomsPerReasonCode);
	}

	/**
	 * The default stock room of this reason code for the business unit, or null.
	 */
	public StockRoom getDefaultStockroom(BusinessUnit businessUnit) {
		// Null when the unit is null or has no entry, and also when the entry itself has no
		// default stock room.
		StockroomsPerReasonCode spr = getStockroomsPerReasonCode(businessUnit);
		return (spr != null) ? spr.getDefaultStockRoom() : null;
	}

	/**
	 * Whether the default stock room of the business unit may not be changed.
	 */
	public boolean isFixedStockRoom(BusinessUnit businessUnit) {
		StockroomsPerReasonCode spr = getStockroomsPerReasonCode(businessUnit);
		// A unit without an entry counts as not fixed.
		return spr != null && spr.isFixedStockRoom();
	}

	/**
	 * Shared linear search behind getDefaultStockroom and isFixedStockRoom, so its cost grows with
	 * the number of entries.
	 */
	private StockroomsPerReasonCode getStockroomsPerReasonCode(BusinessUnit businessUnit) {
		// A null business unit matches nothing, so callers get null or false rather than an
		// exception.
		if (businessUnit == null)
			return null;
		for (Object o : stockRoomsPerReasonCode) {
			StockroomsPerReasonCode spr = (StockroomsPerReasonCode) o;
			// Matches by id, not by object identity, so a separately loaded BusinessUnit with the
			// same id still finds its entry, and entries without a business unit are skipped.
			// Example: with entries for units 7 and 9, asking for 9 returns the second entry.
			if (spr.getBusinessUnit() != null && spr.getBusinessUnit().getID() == businessUnit.getID())
				return spr;
		}
		return null;
	}

	/**
	 * The descriptions in every language but the given one.
	 */
	public ArrayList getForeignDescriptions(Language language) {
		// A new list on each call, holding the same objects that getAllDescriptions yields.
		ArrayList foreign = new ArrayList();
		// Every element is cast to DescriptionObject, so the superclass's description list must
		// hold only those.
		for (Object o : getAllDescriptions()) {
			DescriptionObject d = (DescriptionObject) o;
			// A null language keeps every description, and descriptions without a language are
			// always kept. Example: descriptions in languages 1 and 2 plus one without a language,
			// asked for language 1, return the language-2 one and the unlabelled one.
			if (language == null || d.getLanguage() == null || d.getLanguage().getID() != language.getID())
				foreign.add(d);
		}
		return foreign;
	}
	/**
	 * Returns the live list, so adding to it has the same effect as addStockRoomsPerReasonCode
	 * until fillDefaultValues swaps in a new list.
	 */
	public ArrayList getStockRoomsPerReasonCode() {
		return stockRoomsPerReasonCode;
	}

}
