/*
 * Holds one work order line as a plain persistent bean: quantities, dates, pricing, the product,
 * size and requested quality grade, and links to its work order, purchase order line, wearer
 * inventories and modifications. Almost every member is a direct field accessor without
 * validation, so values are kept exactly as callers set them. Only a few members add logic: two
 * date setters normalise to java.sql.Date, the reserved quantity is narrowed to int on read,
 * getQuantityTODO derives the outstanding count and getModification searches the modification
 * list. WorkOrderGenerator reads the product, size, requested grade, code-uniquely flag and
 * ordered and cancelled quantities to put the open quantity in back order.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;

/**
 * Work Order Line, a persistent object of the garment area.
 */
public class WorkOrderLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The collection fields are raw ArrayLists, so nothing checks element types when a list is
	 * set; readers cast each element, as getModification does, and a wrong element fails there
	 * with a ClassCastException.
	 */
	private ArrayList allEmblems;
	private ArrayList allStockRooms;
	private ArrayList allWorkOrderLineModification;
	private int auxiliaryStatus;
	private int availability;
	private boolean codeUniquely;
	private Date completionDate;
	private Supplier defaultSupplier;
	private boolean directEmbroidery;
	private double discount;
	private EmblemTemplate emblemTemplate;
	private int executedBy;
	private Date expectedDate;
	private FinishingMethod finishingMethod;
	private boolean fromPLPC;
	/**
	 * A boxed Integer, so unlike the int fields it can be null when no group is set.
	 */
	private Integer fulfillmentGroup;
	private ArrayList garmentSalesHistoryIDs;
	private int initialIssued;
	private String instructions;
	private Date internalShippingDate;
	private int manualPriceChange;
	private WearerInventory oldWearerInventory;
	private WearerInventory phaseInWearerInventory;
	private int polSequenceNumber;
	private int prewash;
	private Product product;
	private PurchaseOrderLine purchaseOrderLine;
	/**
	 * Holds a PurchaseRequest object, not a numeric id.
	 */
	private PurchaseRequest purchaseRequestID;
	private int qtyFirstDelivery;
	private int qtyMounted;
	/**
	 * Prepared and reserved quantities are held as long while the other quantities are int;
	 * getQtyReserved narrows the reserved one back to int.
	 */
	private long qtyPrepared;
	private long qtyReserved;
	/**
	 * Ordered, filled and cancelled together give getQuantityTODO; ordered less cancelled alone is
	 * what WorkOrderGenerator puts in back order.
	 */
	private int quantityCancelled;
	private int quantityFilled;
	private int quantityOrdered;
	private int quantityPendingOrder;
	private int quantityPhaseIn;
	private int quantityPicked;
	private int quantityReturned;
	private int quantitySubstitute;
	private int quantityToBeCredited;
	private ReasonCode reasonCode;
	private RentalQuantityAdjustment rentalQuantityAdjustment;
	private int replaceOption;
	private int replenishmentSequenceNumber;
	/**
	 * Together with product and sizeDefinition, its ID selects the stock reservation per grade in
	 * WorkOrderGenerator, so all three must be set before that call.
	 */
	private QualityGrade requestedGrade;
	private Date sLADeliveryDate;
	private Employee salesEmployee1;
	private Employee salesEmployee2;
	private boolean salesItem;
	private double salesPrice;
	private int salesPriceOrigin;
	private SizeDefinition sizeDefinition;
	private Date startRentDate;
	private boolean startService;
	private boolean toBeMounted;
	private double totalNetAmount;
	private int wearerGarmentBudgetValue;
	/**
	 * Back reference to the owning work order; setWorkOrder only stores it and adds this line to
	 * no list on the work order, so the caller keeps both sides in step.
	 */
	private WorkOrder workOrder;
	private boolean active;
	/** Selection field: hide the lines that are completely issued. */
	public static final String HIDE_COMPLETED_LINES = "hideCompletedLines";

	/**
	 * Leaves every field at its Java default: null references, zero quantities and false flags.
	 */
	public WorkOrderLine() {
		super();
	}

	/**
	 * Binds the line to an existing id through PersistentObject; all other fields still start at
	 * their defaults.
	 */
	public WorkOrderLine(long id) {
		super(id);
	}

	public ArrayList getAllEmblems() {
		return allEmblems;
	}

	public void setAllEmblems(ArrayList allEmblems) {
		this.allEmblems = allEmblems;
	}

	public void setAllStockRooms(ArrayList allStockRooms) {
		this.allStockRooms = allStockRooms;
	}

	public ArrayList getAllWorkOrderLineModification() {
		return allWorkOrderLineModification;
	}

	public void setAllWorkOrderLineModification(ArrayList allWorkOrderLineModification) {
		this.allWorkOrderLineModification = allWorkOrderLineModification;
	}

	public void setAuxiliaryStatus(int auxiliaryStatus) {
		this.auxiliaryStatus = auxiliaryStatus;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public boolean isCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

	public Supplier getDefaultSupplier() {
		return defaultSupplier;
	}

	public void setDefaultSupplier(Supplier defaultSupplier) {
		this.defaultSupplier = defaultSupplier;
	}

	public void setDirectEmbroidery(boolean directEmbroidery) {
		this.directEmbroidery = directEmbroidery;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public int getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(int executedBy) {
		this.executedBy = executedBy;
	}

	public Date getExpectedDate() {
		return expectedDate;
	}

	/**
	 * Accepts any java.util.Date: null and java.sql.Date values are stored as given, by reference,
	 * while any other Date is rebuilt as a new java.sql.Date from its millisecond time, so the
	 * field only ever holds a java.sql.Date or null.
	 */
	public void setExpectedDate(java.util.Date expectedDate) {
		this.expectedDate = (expectedDate == null || expectedDate instanceof Date) ? (Date) expectedDate : new Date(expectedDate.getTime());
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setFromPLPC(boolean fromPLPC) {
		this.fromPLPC = fromPLPC;
	}

	public Integer getFulfillmentGroup() {
		return fulfillmentGroup;
	}

	public void setFulfillmentGroup(Integer fulfillmentGroup) {
		this.fulfillmentGroup = fulfillmentGroup;
	}

	public ArrayList getGarmentSalesHistoryIDs() {
		return garmentSalesHistoryIDs;
	}

	public int getInitialIssued() {
		return initialIssued;
	}

	public void setInitialIssued(int initialIssued) {
		this.initialIssued = initialIssued;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public Date getInternalShippingDate() {
		return internalShippingDate;
	}

	/**
	 * Same normalisation as setExpectedDate, unlike setSLADeliveryDate and setStartRentDate, which
	 * take a java.sql.Date and store it directly.
	 */
	public void setInternalShippingDate(java.util.Date internalShippingDate) {
		this.internalShippingDate = (internalShippingDate == null || internalShippingDate instanceof Date) ? (Date) internalShippingDate : new Date(internalShippingDate.getTime());
	}

	public int getManualPriceChange() {
		return manualPriceChange;
	}

	public void setManualPriceChange(int manualPriceChange) {
		this.manualPriceChange = manualPriceChange;
	}

	public WearerInventory getOldWearerInventory() {
		return oldWearerInventory;
	}

	public void setOldWearerInventory(WearerInventory oldWearerInventory) {
		this.oldWearerInventory = oldWearerInventory;
	}

	public WearerInventory getPhaseInWearerInventory() {
		return phaseInWearerInventory;
	}

	public void setPhaseInWearerInventory(WearerInventory phaseInWearerInventory) {
		this.phaseInWearerInventory = phaseInWearerInventory;
	}

	public int getPolSequenceNumber() {
		return polSequenceNumber;
	}

	public void setPolSequenceNumber(int polSequenceNumber) {
		this.polSequenceNumber = polSequenceNumber;
	}

	public int getPrewash() {
		return prewash;
	}

	public void setPrewash(int prewash) {
		this.prewash = prewash;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public PurchaseOrderLine getPurchaseOrderLine() {
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public PurchaseRequest getPurchaseRequestID() {
		return purchaseRequestID;
	}

	public void setPurchaseRequestID(PurchaseRequest purchaseRequestID) {
		this.purchaseRequestID = purchaseRequestID;
	}

	public int getQtyFirstDelivery() {
		return qtyFirstDelivery;
	}

	public void setQtyFirstDelivery(int qtyFirstDelivery) {
		this.qtyFirstDelivery = qtyFirstDelivery;
	}

	public int getQtyMounted() {
		return qtyMounted;
	}

	public void setQtyMounted(int qtyMounted) {
		this.qtyMounted = qtyMounted;
	}

	public long getQtyPrepared() {
		return qtyPrepared;
	}

	public void setQtyPrepared(long qtyPrepared) {
		this.qtyPrepared = qtyPrepared;
	}

	/**
	 * The stored long is cast to int, so values inside int range come back unchanged; beyond it
	 * only the low 32 bits remain, e.g. 4294967297 returns 1.
	 */
	public int getQtyReserved() {
		return (int) qtyReserved;
	}

	/**
	 * Takes a long although the getter returns int; the full long is kept and only narrowed on
	 * read.
	 */
	public void setQtyReserved(long qtyReserved) {
		this.qtyReserved = qtyReserved;
	}

	public int getQuantityCancelled() {
		return quantityCancelled;
	}

	public void setQuantityCancelled(int quantityCancelled) {
		this.quantityCancelled = quantityCancelled;
	}

	public int getQuantityFilled() {
		return quantityFilled;
	}

	public void setQuantityFilled(int quantityFilled) {
		this.quantityFilled = quantityFilled;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public int getQuantityPendingOrder() {
		return quantityPendingOrder;
	}

	public void setQuantityPendingOrder(int quantityPendingOrder) {
		this.quantityPendingOrder = quantityPendingOrder;
	}

	public int getQuantityPhaseIn() {
		return quantityPhaseIn;
	}

	public void setQuantityPhaseIn(int quantityPhaseIn) {
		this.quantityPhaseIn = quantityPhaseIn;
	}

	public int getQuantityPicked() {
		return quantityPicked;
	}

	public void setQuantityPicked(int quantityPicked) {
		this.quantityPicked = quantityPicked;
	}

	public int getQuantityReturned() {
		return quantityReturned;
	}

	public void setQuantityReturned(int quantityReturned) {
		this.quantityReturned = quantityReturned;
	}

	public int getQuantitySubstitute() {
		return quantitySubstitute;
	}

	public void setQuantitySubstitute(int quantitySubstitute) {
		this.quantitySubstitute = quantitySubstitute;
	}

	/** The quantity still to issue: ordered, less filled and cancelled (below zero when more was issued). */
	public int getQuantityTODO() {
		// Ordered 10, filled 7, cancelled 2 gives 1; with 9 filled it gives -1. There is no
		// clamping, so a result of zero or less means nothing remains to issue.
		return quantityOrdered - quantityFilled - quantityCancelled;
	}

	public int getQuantityToBeCredited() {
		return quantityToBeCredited;
	}

	public void setQuantityToBeCredited(int quantityToBeCredited) {
		this.quantityToBeCredited = quantityToBeCredited;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public RentalQuantityAdjustment getRentalQuantityAdjustment() {
		return rentalQuantityAdjustment;
	}

	public void setRentalQuantityAdjustment(RentalQuantityAdjustment rentalQuantityAdjustment) {
		this.rentalQuantityAdjustment = rentalQuantityAdjustment;
	}

	public int getReplaceOption() {
		return replaceOption;
	}

	public void setReplaceOption(int replaceOption) {
		this.replaceOption = replaceOption;
	}

	public int getReplenishmentSequenceNumber() {
		return replenishmentSequenceNumber;
	}

	public void setReplenishmentSequenceNumber(int replenishmentSequenceNumber) {
		this.replenishmentSequenceNumber = replenishmentSequenceNumber;
	}

	public QualityGrade getRequestedGrade() {
		return requestedGrade;
	}

	public void setRequestedGrade(QualityGrade requestedGrade) {
		this.requestedGrade = requestedGrade;
	}

	public Date getSLADeliveryDate() {
		return sLADeliveryDate;
	}

	public void setSLADeliveryDate(Date sLADeliveryDate) {
		this.sLADeliveryDate = sLADeliveryDate;
	}

	public Employee getSalesEmployee1() {
		return salesEmployee1;
	}

	public void setSalesEmployee1(Employee salesEmployee1) {
		this.salesEmployee1 = salesEmployee1;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public boolean isSalesItem() {
		return salesItem;
	}

	public void setSalesItem(boolean salesItem) {
		this.salesItem = salesItem;
	}

	public double getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(double salesPrice) {
		this.salesPrice = salesPrice;
	}

	public int getSalesPriceOrigin() {
		return salesPriceOrigin;
	}

	public void setSalesPriceOrigin(int salesPriceOrigin) {
		this.salesPriceOrigin = salesPriceOrigin;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Date getStartRentDate() {
		return startRentDate;
	}

	public void setStartRentDate(Date startRentDate) {
		this.startRentDate = startRentDate;
	}

	public boolean isStartService() {
		return startService;
	}

	public void setStartService(boolean startService) {
		this.startService = startService;
	}

	public boolean isToBeMounted() {
		return toBeMounted;
	}

	public void setToBeMounted(boolean toBeMounted) {
		this.toBeMounted = toBeMounted;
	}

	public void setTotalNetAmount(double totalNetAmount) {
		this.totalNetAmount = totalNetAmount;
	}

	public int getWearerGarmentBudgetValue() {
		return wearerGarmentBudgetValue;
	}

	public void setWearerGarmentBudgetValue(int wearerGarmentBudgetValue) {
		this.wearerGarmentBudgetValue = wearerGarmentBudgetValue;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The modification at the given place (1 to 3) of this line, or null.
	 */
	public WorkOrderLineModification getModification(short sequenceNumber) {
		// A list that was never set yields null rather than an exception; an empty list falls
		// through the loop to the same null.
		if (allWorkOrderLineModification == null)
			return null;
		// Scans in list order and returns the first match, so a later modification with a
		// duplicate sequence number is never returned.
		for (Object o : allWorkOrderLineModification) {
			// The cast is needed because the list is raw; any other element type throws
			// ClassCastException here.
			WorkOrderLineModification m = (WorkOrderLineModification) o;
			// The argument is not range-checked; a number matching no stored modification, such as
			// 0 or 4, simply finds nothing.
			if (m.getSequenceNumber() == sequenceNumber)
				return m;
		}
		return null;
	}
}
