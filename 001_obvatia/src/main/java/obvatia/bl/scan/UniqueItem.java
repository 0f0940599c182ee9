/*
 * A single tracked item: its identifiers, product and size, customer and distribution data, status
 * and stay with their previous values, counters, dates and linked records. Besides plain
 * accessors, it builds other records from its current fields. buildScan fills a Scan that makeScan
 * completes with a workstation and a transaction type. makeIssueHistory, makeRaggedItem,
 * makeOutOfCirculationHistory and makeOutOfStockHistory each copy the relevant fields into a new
 * history or rag record stamped with the current time. getCustomer and getDepartment are the only
 * route to the customer; here getDepartment yields null, so buildScan falls back to the related
 * customer. None of the make methods changes this item.
 */
package obvatia.bl.scan;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservice.WebServiceTransaction;
import obvatia.dto.DTONumber;
import obvatia.util.ABSUtil;

public class UniqueItem extends PersistentObject implements IUniqueItem
{
	private static final long serialVersionUID = 1L;

	private ActiveStockLocation activeStockLocation;
	/**
	 * The four lists are raw ArrayLists, null until set, and their element types are not checked;
	 * getModification casts entries of allUniqueItemModifications to UniqueItemModification.
	 */
	private ArrayList allRepairPointers;
	private ArrayList allUniqueItemActiveFlags;
	private ArrayList allUniqueItemFlags;
	private ArrayList allUniqueItemModifications;
	private String batchNumber;
	private BusinessUnit businessUnit;
	private LabelLayout codeLabelLayout;
	/**
	 * A DTONumber held next to relatedCustomer; the two are set separately, and nothing here keeps
	 * them in step.
	 */
	private DTONumber dtoRelatedCustomer;
	private Timestamp deliveryDate;
	private Date expirationDate;
	private int expirationDays;
	private FinishingMethod finishingMethod;
	private int idCodeSequenceNumber;
	private BusinessUnit internalProcessingBusinessUnit;
	private Date itemInfoUpdateDate;
	private Customer lastCustomer;
	private long lastDeliveryNoteNumber;
	private Department lastDepartment;
	private DistributionPoint lastDistributionPoint;
	private Timestamp lastInScanDate;
	private Timestamp lastOutScanDate;
	private Date lastSQLeaseDate;
	private Timestamp lastScanDate;
	private WearerEmploymentLink lastWearerEmploymentLink;
	/**
	 * A boxed Integer, so it can be null, unlike the int counters, which read 0 when unset.
	 */
	private Integer leaseWeeks;
	private LabelLayout nameLabelLayout;
	private long numberOfImages;
	private Date plannedDeliveryDate;
	private ProductListPerCustomer plpc;
	/**
	 * An int, not a boolean; makeRaggedItem copies it as it is.
	 */
	private int poolItem;
	private Status prevStatus;
	private Stay prevStay;
	private String primaryID;
	private Product product;
	private Customer relatedCustomer;
	private String remarkForRepairPointer;
	/**
	 * This and the wash and rewash totals are copied unchanged into a ragged item by
	 * makeRaggedItem.
	 */
	private int repairsTotal;
	/**
	 * Plain doubles that read 0.0 when unset; nothing here relates residualValue to
	 * residualValueAmount or to replacementPrice.
	 */
	private double replacementPrice;
	private WorkOrder replacementWorkOrder;
	private double residualValue;
	private double residualValueAmount;
	private int rewashTotal;
	private String secondaryID;
	private SizeDefinition sizeDefinition;
	private int startRentFrom;
	private Status status;
	private Timestamp statusChangeDate;
	private Stay stay;
	private Timestamp stayChangeDate;
	private StockTransferUniqueItem stockTransferUniqueItem;
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;
	private WorkOrderLine substituteWorkOrderLine;
	private UniqueBundle uniqueBundle;
	private UniqueItemBufferInfo uniqueItemBufferInfo;
	/**
	 * When set, it supplies the issue date and quality grade for scans, and the reason code and
	 * grade for out-of-circulation and out-of-stock histories; when null, those stay unset.
	 */
	private UniqueItemFixedInfo uniqueItemFixedInfo;
	/**
	 * Gives buildScan the last incoming route; when null, the scan gets no route.
	 */
	private UniqueItemRoute uniqueItemRoute;
	private UnrelatedLoan unrelatedLoan;
	private int washesTotal;
	private WashingProcess washingProcess;
	/**
	 * Each createWebServiceTransaction call replaces it, and it has no setter.
	 */
	private WebServiceTransaction webServiceTransaction;
	/**
	 * The boolean flags read false until set; customerOwned is copied into every scan, history and
	 * rag record this class builds.
	 */
	private boolean allowToReplaceInActivePLPC;
	private boolean customerOwned;
	private boolean deliveryFromStock;
	private boolean notDelivered;
	private boolean reissue;
	private boolean stockWithStandardSize;
	private WorkOrder stockDeliveryWorkOrder;

	/**
	 * Leaves every field at its default: null references, zero numbers and false flags.
	 */
	public UniqueItem()
	{
		super();
	}

	/**
	 * Passes the id on to PersistentObject; all other fields stay at their defaults.
	 */
	public UniqueItem(long id)
	{
		super(id);
	}

	/**
	 * A new object holding the same item: the key, the bookkeeping fields and every field of the
	 * unique item are taken over from the other object.
	 */
	protected UniqueItem(UniqueItem other)
	{
		// Only references are copied: the lists, linked objects and dates are the same instances
		// as in other, so adding to allUniqueItemModifications through either object changes both.
		super(other.getID());
		// The timestamp, system user ID and DB flag come from PersistentObject's accessors; the
		// fields below are read directly from other, which a constructor of the same class may do
		// even when they are private.
		setTimestamp(other.getTimestamp());
		setSystemUserID(other.getSystemUserID());
		setDbFlag(other.getDbFlag());
		// Every field declared above is copied here in declaration order; a field added to the
		// class must also be added here, or copies will hold its default.
		this.activeStockLocation = other.activeStockLocation;
		this.allRepairPointers = other.allRepairPointers;
		this.allUniqueItemActiveFlags = other.allUniqueItemActiveFlags;
		this.allUniqueItemFlags = other.allUniqueItemFlags;
		this.allUniqueItemModifications = other.allUniqueItemModifications;
		this.batchNumber = other.batchNumber;
		this.businessUnit = other.businessUnit;
		this.codeLabelLayout = other.codeLabelLayout;
		this.dtoRelatedCustomer = other.dtoRelatedCustomer;
		this.deliveryDate = other.deliveryDate;
		this.expirationDate = other.expirationDate;
		this.expirationDays = other.expirationDays;
		this.finishingMethod = other.finishingMethod;
		this.idCodeSequenceNumber = other.idCodeSequenceNumber;
		this.internalProcessingBusinessUnit = other.internalProcessingBusinessUnit;
		this.itemInfoUpdateDate = other.itemInfoUpdateDate;
		this.lastCustomer = other.lastCustomer;
		this.lastDeliveryNoteNumber = other.lastDeliveryNoteNumber;
		this.lastDepartment = other.lastDepartment;
		this.lastDistributionPoint = other.lastDistributionPoint;
		this.lastInScanDate = other.lastInScanDate;
		this.lastOutScanDate = other.lastOutScanDate;
		this.lastSQLeaseDate = other.lastSQLeaseDate;
		this.lastScanDate = other.lastScanDate;
		this.lastWearerEmploymentLink = other.lastWearerEmploymentLink;
		this.leaseWeeks = other.leaseWeeks;
		this.nameLabelLayout = other.nameLabelLayout;
		this.numberOfImages = other.numberOfImages;
		this.plannedDeliveryDate = other.plannedDeliveryDate;
		this.plpc = other.plpc;
		this.poolItem = other.poolItem;
		this.prevStatus = other.prevStatus;
		this.prevStay = other.prevStay;
		this.primaryID = other.primaryID;
		this.product = other.product;
		this.relatedCustomer = other.relatedCustomer;
		this.remarkForRepairPointer = other.remarkForRepairPointer;
		this.repairsTotal = other.repairsTotal;
		this.replacementPrice = other.replacementPrice;
		this.replacementWorkOrder = other.replacementWorkOrder;
		this.residualValue = other.residualValue;
		this.residualValueAmount = other.residualValueAmount;
		this.rewashTotal = other.rewashTotal;
		this.secondaryID = other.secondaryID;
		this.sizeDefinition = other.sizeDefinition;
		this.startRentFrom = other.startRentFrom;
		this.status = other.status;
		this.statusChangeDate = other.statusChangeDate;
		this.stay = other.stay;
		this.stayChangeDate = other.stayChangeDate;
		this.stockTransferUniqueItem = other.stockTransferUniqueItem;
		this.substituteProduct = other.substituteProduct;
		this.substituteSizeDefinition = other.substituteSizeDefinition;
		this.substituteWorkOrderLine = other.substituteWorkOrderLine;
		this.uniqueBundle = other.uniqueBundle;
		this.uniqueItemBufferInfo = other.uniqueItemBufferInfo;
		this.uniqueItemFixedInfo = other.uniqueItemFixedInfo;
		this.uniqueItemRoute = other.uniqueItemRoute;
		this.unrelatedLoan = other.unrelatedLoan;
		this.washesTotal = other.washesTotal;
		this.washingProcess = other.washingProcess;
		this.webServiceTransaction = other.webServiceTransaction;
		this.allowToReplaceInActivePLPC = other.allowToReplaceInActivePLPC;
		this.customerOwned = other.customerOwned;
		this.deliveryFromStock = other.deliveryFromStock;
		this.notDelivered = other.notDelivered;
		this.reissue = other.reissue;
		this.stockWithStandardSize = other.stockWithStandardSize;
		this.stockDeliveryWorkOrder = other.stockDeliveryWorkOrder;
	}


	public ActiveStockLocation getActiveStockLocation()
	{
		return activeStockLocation;
	}

	public void setActiveStockLocation(ActiveStockLocation activeStockLocation)
	{
		this.activeStockLocation = activeStockLocation;
	}

	public ArrayList getAllRepairPointers()
	{
		return allRepairPointers;
	}

	public void setAllRepairPointers(ArrayList allRepairPointers)
	{
		this.allRepairPointers = allRepairPointers;
	}

	public ArrayList getAllUniqueItemActiveFlags()
	{
		return allUniqueItemActiveFlags;
	}

	public void setAllUniqueItemActiveFlags(ArrayList allUniqueItemActiveFlags)
	{
		this.allUniqueItemActiveFlags = allUniqueItemActiveFlags;
	}

	public ArrayList getAllUniqueItemFlags()
	{
		return allUniqueItemFlags;
	}

	public void setAllUniqueItemFlags(ArrayList allUniqueItemFlags)
	{
		this.allUniqueItemFlags = allUniqueItemFlags;
	}

	public ArrayList getAllUniqueItemModifications()
	{
		return allUniqueItemModifications;
	}

	public void setAllUniqueItemModifications(ArrayList allUniqueItemModifications)
	{
		this.allUniqueItemModifications = allUniqueItemModifications;
	}

	public String getBatchNumber()
	{
		return batchNumber;
	}

	public void setBatchNumber(String batchNumber)
	{
		this.batchNumber = batchNumber;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public LabelLayout getCodeLabelLayout()
	{
		return codeLabelLayout;
	}

	/**
	 * The customer of the department the item is at (null while it is at none).
	 */
	public Customer getCustomer()
	{
		// Goes through getDepartment, which a subclass can override; in this class that returns
		// null, so this method does too.
		Department department = getDepartment();
		return department == null ? null : department.getCustomer();
	}

	public DTONumber getDTORelatedCustomer()
	{
		return dtoRelatedCustomer;
	}

	public void setDTORelatedCustomer(DTONumber dtoRelatedCustomer)
	{
		this.dtoRelatedCustomer = dtoRelatedCustomer;
	}

	public Timestamp getDeliveryDate()
	{
		return deliveryDate;
	}

	/**
	 * The department of the distribution point the item goes to: the wearer's for a personal item,
	 * the item's own for a pool item (null here, for an item of neither kind).
	 */
	public Department getDepartment()
	{
		// Returns null here; getCustomer, buildScan, makeIssueHistory and makeRaggedItem reach the
		// department or customer only through this method.
		return null;
	}

	/**
	 * The ID of the distribution point the item goes to (-1 for none).
	 */
	public long getDistributionPointID()
	{
		// -1 keeps buildScan from adding a distribution point link, since it adds one only for IDs
		// above 0.
		return -1L;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public int getExpirationDays()
	{
		return expirationDays;
	}

	/**
	 * The days come as the product's finishing method keeps them (a long); a garment expires
	 * within an int's range of days.
	 */
	public void setExpirationDays(long expirationDays)
	{
		// The cast keeps the low 32 bits of the long, so values within the int range come through
		// unchanged; e.g. 365 stays 365.
		this.expirationDays = (int) expirationDays;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public int getIdCodeSequenceNumber()
	{
		return idCodeSequenceNumber;
	}

	public void setIdCodeSequenceNumber(int idCodeSequenceNumber)
	{
		this.idCodeSequenceNumber = idCodeSequenceNumber;
	}

	/**
	 * No setter: within this class only the copy constructor sets this field. The same holds for
	 * the code and name label layouts, the last customer, department and distribution point, the
	 * delivery date, the image count and the buffer info.
	 */
	public BusinessUnit getInternalProcessingBusinessUnit()
	{
		return internalProcessingBusinessUnit;
	}

	public Date getItemInfoUpdateDate()
	{
		return itemInfoUpdateDate;
	}

	public void setItemInfoUpdateDate(Date itemInfoUpdateDate)
	{
		this.itemInfoUpdateDate = itemInfoUpdateDate;
	}

	public Customer getLastCustomer()
	{
		return lastCustomer;
	}

	public long getLastDeliveryNoteNumber()
	{
		return lastDeliveryNoteNumber;
	}

	public void setLastDeliveryNoteNumber(long lastDeliveryNoteNumber)
	{
		this.lastDeliveryNoteNumber = lastDeliveryNoteNumber;
	}

	public Department getLastDepartment()
	{
		return lastDepartment;
	}

	public DistributionPoint getLastDistributionPoint()
	{
		return lastDistributionPoint;
	}

	public Timestamp getLastInScanDate()
	{
		return lastInScanDate;
	}

	public void setLastInScanDate(Timestamp lastInScanDate)
	{
		this.lastInScanDate = lastInScanDate;
	}

	public Timestamp getLastOutScanDate()
	{
		return lastOutScanDate;
	}

	public void setLastOutScanDate(Timestamp lastOutScanDate)
	{
		this.lastOutScanDate = lastOutScanDate;
	}

	public Date getLastSQLeaseDate()
	{
		return lastSQLeaseDate;
	}

	public void setLastSQLeaseDate(Date lastSQLeaseDate)
	{
		this.lastSQLeaseDate = lastSQLeaseDate;
	}

	public Timestamp getLastScanDate()
	{
		return lastScanDate;
	}

	public void setLastScanDate(Timestamp lastScanDate)
	{
		this.lastScanDate = lastScanDate;
	}

	public WearerEmploymentLink getLastWearerEmploymentLink()
	{
		return lastWearerEmploymentLink;
	}

	public void setLastWearerEmploymentLink(WearerEmploymentLink lastWearerEmploymentLink)
	{
		this.lastWearerEmploymentLink = lastWearerEmploymentLink;
	}

	public Integer getLeaseWeeks()
	{
		return leaseWeeks;
	}

	public void setLeaseWeeks(Integer leaseWeeks)
	{
		this.leaseWeeks = leaseWeeks;
	}

	public LabelLayout getNameLabelLayout()
	{
		return nameLabelLayout;
	}

	public long getNumberOfImages()
	{
		return numberOfImages;
	}

	public Date getPlannedDeliveryDate()
	{
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate)
	{
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public ProductListPerCustomer getPlpc()
	{
		return plpc;
	}

	public void setPlpc(ProductListPerCustomer plpc)
	{
		this.plpc = plpc;
	}

	public int getPoolItem()
	{
		return poolItem;
	}

	public void setPoolItem(int poolItem)
	{
		this.poolItem = poolItem;
	}

	public Status getPrevStatus()
	{
		return prevStatus;
	}

	public void setPrevStatus(Status prevStatus)
	{
		this.prevStatus = prevStatus;
	}

	public Stay getPrevStay()
	{
		return prevStay;
	}

	public void setPrevStay(Stay prevStay)
	{
		this.prevStay = prevStay;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public Customer getRelatedCustomer()
	{
		return relatedCustomer;
	}

	public void setRelatedCustomer(Customer relatedCustomer)
	{
		this.relatedCustomer = relatedCustomer;
	}

	public String getRemarkForRepairPointer()
	{
		return remarkForRepairPointer;
	}

	public void setRemarkForRepairPointer(String remarkForRepairPointer)
	{
		this.remarkForRepairPointer = remarkForRepairPointer;
	}

	public int getRepairsTotal()
	{
		return repairsTotal;
	}

	public void setRepairsTotal(int repairsTotal)
	{
		this.repairsTotal = repairsTotal;
	}

	public double getReplacementPrice()
	{
		return replacementPrice;
	}

	public void setReplacementPrice(double replacementPrice)
	{
		this.replacementPrice = replacementPrice;
	}

	public WorkOrder getReplacementWorkOrder()
	{
		return replacementWorkOrder;
	}

	public void setReplacementWorkOrder(WorkOrder replacementWorkOrder)
	{
		this.replacementWorkOrder = replacementWorkOrder;
	}

	public double getResidualValue()
	{
		return residualValue;
	}

	public void setResidualValue(double residualValue)
	{
		this.residualValue = residualValue;
	}

	public double getResidualValueAmount()
	{
		return residualValueAmount;
	}

	public void setResidualValueAmount(double residualValueAmount)
	{
		this.residualValueAmount = residualValueAmount;
	}

	public int getRewashTotal()
	{
		return rewashTotal;
	}

	public void setRewashTotal(int rewashTotal)
	{
		this.rewashTotal = rewashTotal;
	}

	public String getSecondaryID()
	{
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID)
	{
		this.secondaryID = secondaryID;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public int getStartRentFrom()
	{
		return startRentFrom;
	}

	public void setStartRentFrom(int startRentFrom)
	{
		this.startRentFrom = startRentFrom;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public Timestamp getStatusChangeDate()
	{
		return statusChangeDate;
	}

	public void setStatusChangeDate(Timestamp statusChangeDate)
	{
		this.statusChangeDate = statusChangeDate;
	}

	public Stay getStay()
	{
		return stay;
	}

	public void setStay(Stay stay)
	{
		this.stay = stay;
	}

	public Timestamp getStayChangeDate()
	{
		return stayChangeDate;
	}

	public void setStayChangeDate(Timestamp stayChangeDate)
	{
		this.stayChangeDate = stayChangeDate;
	}

	public StockTransferUniqueItem getStockTransferUniqueItem()
	{
		return stockTransferUniqueItem;
	}

	public void setStockTransferUniqueItem(StockTransferUniqueItem stockTransferUniqueItem)
	{
		this.stockTransferUniqueItem = stockTransferUniqueItem;
	}

	public Product getSubstituteProduct()
	{
		return substituteProduct;
	}

	public void setSubstituteProduct(Product substituteProduct)
	{
		this.substituteProduct = substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition()
	{
		return substituteSizeDefinition;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition)
	{
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	public WorkOrderLine getSubstituteWorkOrderLine()
	{
		return substituteWorkOrderLine;
	}

	public void setSubstituteWorkOrderLine(WorkOrderLine substituteWorkOrderLine)
	{
		this.substituteWorkOrderLine = substituteWorkOrderLine;
	}

	public UniqueBundle getUniqueBundle()
	{
		return uniqueBundle;
	}

	public void setUniqueBundle(UniqueBundle uniqueBundle)
	{
		this.uniqueBundle = uniqueBundle;
	}

	public UniqueItemBufferInfo getUniqueItemBufferInfo()
	{
		return uniqueItemBufferInfo;
	}

	public UniqueItemFixedInfo getUniqueItemFixedInfo()
	{
		return uniqueItemFixedInfo;
	}

	public void setUniqueItemFixedInfo(UniqueItemFixedInfo uniqueItemFixedInfo)
	{
		this.uniqueItemFixedInfo = uniqueItemFixedInfo;
	}

	public UniqueItemRoute getUniqueItemRoute()
	{
		return uniqueItemRoute;
	}

	public void setUniqueItemRoute(UniqueItemRoute uniqueItemRoute)
	{
		this.uniqueItemRoute = uniqueItemRoute;
	}

	public UnrelatedLoan getUnrelatedLoan()
	{
		return unrelatedLoan;
	}

	public void setUnrelatedLoan(UnrelatedLoan unrelatedLoan)
	{
		this.unrelatedLoan = unrelatedLoan;
	}

	public int getWashesTotal()
	{
		return washesTotal;
	}

	public void setWashesTotal(int washesTotal)
	{
		this.washesTotal = washesTotal;
	}

	public WashingProcess getWashingProcess()
	{
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess)
	{
		this.washingProcess = washingProcess;
	}

	public WebServiceTransaction getWebServiceTransaction()
	{
		return webServiceTransaction;
	}

	/**
	 * Starts the web service transaction of the item for the action ("A", "U" or "D"); the
	 * record ID of a new item is set once it is stored.
	 */
	public void createWebServiceTransaction(String action, long scanID)
	{
		// Each call replaces the previous transaction object; the item's ID and the scan ID are
		// taken as they stand at the call.
		webServiceTransaction = new WebServiceTransaction(getID(), action, scanID);
	}

	public boolean isAllowToReplaceInActivePLPC()
	{
		return allowToReplaceInActivePLPC;
	}

	public void setAllowToReplaceInActivePLPC(boolean allowToReplaceInActivePLPC)
	{
		this.allowToReplaceInActivePLPC = allowToReplaceInActivePLPC;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public boolean isDeliveryFromStock()
	{
		return deliveryFromStock;
	}

	public void setDeliveryFromStock(boolean deliveryFromStock)
	{
		this.deliveryFromStock = deliveryFromStock;
	}

	public boolean isNotDelivered()
	{
		return notDelivered;
	}

	public void setNotDelivered(boolean notDelivered)
	{
		this.notDelivered = notDelivered;
	}

	public boolean isReissue()
	{
		return reissue;
	}

	public void setReissue(boolean reissue)
	{
		this.reissue = reissue;
	}

	public boolean isStockWithStandardSize()
	{
		return stockWithStandardSize;
	}

	public void setStockDeliveryWorkOrder(WorkOrder stockDeliveryWorkOrder)
	{
		this.stockDeliveryWorkOrder = stockDeliveryWorkOrder;
	}

	/**
	 * A new scan of this item with the item's own data (its customer, distribution point, issue
	 * date, grade and last incoming route) on today's year, week and day; the caller completes it.
	 */
	protected Scan buildScan()
	{
		// Each step fills the scan from a field of this item. Optional links are added only when
		// their source is there, so a missing product or size leaves the scan without that link
		// instead of failing.
		Scan scan = new Scan();
		// The scan refers to this item by ID only, through a new link object.
		scan.setUniqueItemLink(new UniqueItemLink(getID()));
		// The department's customer wins, and the related customer is the fallback. E.g. an item
		// with no department and related customer 42 gets a link to customer 42; with neither, no
		// customer link is set.
		Customer customer = getCustomer() != null ? getCustomer() : relatedCustomer;
		if (customer != null)
			scan.setCustomerLink(new CustomerLink(customer.getID()));
		// Only positive IDs count, so both the -1 returned here and an ID of 0 leave the link
		// unset.
		if (getDistributionPointID() > 0)
			scan.setDistributionPointLink(new DistributionPointLink(getDistributionPointID()));
		// Issue date and quality grade both come from the fixed info; without it, neither is set.
		if (uniqueItemFixedInfo != null)
		{
			scan.setIssueDate(uniqueItemFixedInfo.getLastIssueDate());
			scan.setQualityGrade(uniqueItemFixedInfo.getQualityGrade());
		}
		if (uniqueItemRoute != null)
			scan.setRoute(uniqueItemRoute.getLastInRoute());
		// One Date feeds the year, week and day, so all three describe the same moment even if the
		// call runs across midnight.
		Date today = new Date(System.currentTimeMillis());
		scan.setYear(ABSUtil.getYearNumberOfWeek(today));
		scan.setWeek(ABSUtil.getWeekNumber(today));
		scan.setDayNo(ABSUtil.getABSDayOfWeek(today));
		if (product != null)
			scan.setProductLink(new ProductLink(product.getID()));
		if (sizeDefinition != null)
			scan.setSizeDefinitionLink(new SizeDefinitionLink(sizeDefinition.getID()));
		scan.setPrimaryID(primaryID);
		scan.setSecondaryID(secondaryID);
		// Business unit, status, stay and washing process are passed as the same objects this item
		// holds, not copies.
		scan.setBusinessUnit(businessUnit);
		scan.setStatus(status);
		// The previous stay goes onto the scan with the stay, but the previous status does not.
		scan.setStay(stay);
		scan.setPrevStay(prevStay);
		scan.setCustomerOwned(customerOwned);
		scan.setWashingProcess(washingProcess);
		// The clock is read again here, so the scan timestamp can fall a few milliseconds after
		// the date used for year, week and day.
		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
		return scan;
	}

	/**
	 * A new scan of this item of the given transaction type, at the workstation of the session
	 * (none without a session).
	 */
	public Scan makeScan(UserSession session, long transactionTypeID)
	{
		// The session is optional: with no session or no workstation, the scan station stays as
		// Scan leaves it.
		Scan scan = buildScan();
		if (session != null && session.getWorkstation() != null)
			scan.setScanStation(session.getWorkstation().getCode());
		// The transaction type is a reference by ID only: its code and factory description are
		// null on this object.
		scan.setTransactionType(new TransactionType(transactionTypeID));
		return scan;
	}

	/**
	 * The issue history line of this item going into circulation, issued in the given grade; the
	 * callers tell whether the item is without a related customer (the line is customer related
	 * when it has one).
	 */
	public IssueHistory makeIssueHistory(UserSession session, Date inCircDate, long gradeID, boolean withoutRelatedCustomer)
	{
		IssueHistory history = new IssueHistory();
		history.setPrimaryID(primaryID);
		// Product and size go in as the objects this item holds, with no ID links, unlike in
		// buildScan and makeRaggedItem.
		history.setProduct(product);
		history.setSizeDefinition(sizeDefinition);
		// The customer comes from getCustomer, so for this class it is null; the related customer
		// field is not used for it.
		history.setCustomer(getCustomer());
		history.setCustomerOwned(customerOwned);
		// Inverts the flag: passing true for withoutRelatedCustomer marks the line as not customer
		// related, and false marks it related.
		history.setCustomerRelated(!withoutRelatedCustomer);
		history.setProcessBusinessUnit(businessUnit);
		// The grade is a new QualityGrade built from the ID alone.
		history.setIssueGrade(new QualityGrade(gradeID));
		// A unique item is one piece, so every history line this class builds has quantity 1.
		history.setQuantity(1);
		// inCircDate comes from the caller while the assign date is the current time, so the two
		// can differ.
		history.setInCircDate(inCircDate);
		history.setAssignDate(new Timestamp(System.currentTimeMillis()));
		return history;
	}

	/**
	 * The ragged item that this item becomes, rag-reasoned now.
	 */
	public RaggedItem makeRaggedItem(RagReason ragReason)
	{
		// The ragged item takes over identity, product, size, customer data, counters, status and
		// stay histories as they stand at this call.
		RaggedItem rag = new RaggedItem();
		rag.setPrimaryID(primaryID);
		rag.setSecondaryID(secondaryID);
		rag.setProduct(product);
		rag.setSizeDefinition(sizeDefinition);
		// Product and size go in twice, as objects and as ID links, and a link is made only when
		// its object is there.
		if (product != null)
			rag.setProductLink(new ProductLink(product.getID()));
		if (sizeDefinition != null)
			rag.setSizeDefinitionLink(new SizeDefinitionLink(sizeDefinition.getID()));
		rag.setFinishingMethod(finishingMethod);
		rag.setBusinessUnit(businessUnit);
		// Customer and department come through getCustomer and getDepartment, so a subclass's
		// department shows here; relatedCustomer is copied as a separate field.
		rag.setCustomer(getCustomer());
		rag.setDepartment(getDepartment());
		rag.setRelatedCustomer(relatedCustomer);
		rag.setLastCustomer(lastCustomer);
		rag.setLastDepartment(lastDepartment);
		rag.setLastDistributionPoint(lastDistributionPoint);
		rag.setLastWearerEmploymentLink(lastWearerEmploymentLink);
		rag.setPoolItem(poolItem);
		// Pool flag, ownership and the wash, repair and rewash totals are copied as values, so
		// later changes to this item do not reach the ragged item.
		rag.setCustomerOwned(customerOwned);
		rag.setWashesTotal(washesTotal);
		rag.setRepairsTotal(repairsTotal);
		rag.setRewashTotal(rewashTotal);
		rag.setStatus(status);
		rag.setPrevStatus(prevStatus);
		rag.setStatusChangeDate(statusChangeDate);
		rag.setStay(stay);
		rag.setPrevStay(prevStay);
		rag.setStayChangeDate(stayChangeDate);
		rag.setLastScanDate(lastScanDate);
		// The buffer info and the modification list are shared with this item, not copied, so
		// later changes to either show in both.
		rag.setUniqueItemBufferInfo(uniqueItemBufferInfo);
		rag.setAllUniqueItemModifications(allUniqueItemModifications);
		rag.setRagReason(ragReason);
		// The rag reason is stored as given, null included; the rag time is the current clock
		// time.
		rag.setRagTimestamp(new Timestamp(System.currentTimeMillis()));
		return rag;
	}

	/**
	 * The history line of this item leaving circulation for the given rag reason, now.
	 */
	public OutOfCirculationHistory makeOutOfCirculationHistory(UserSession session, RagReason ragReason)
	{
		OutOfCirculationHistory history = new OutOfCirculationHistory();
		// The history refers to this very object, not a copy, and takes product and size as they
		// stand.
		history.setUniqueItem(this);
		history.setProduct(product);
		history.setSizeDefinition(sizeDefinition);
		// The rag reason is passed through unchanged, so a null reason gives a history line
		// without one.
		history.setRagReason(ragReason);
		history.setCustomerOwned(customerOwned);
		history.setQuantity(1);
		history.setOutOfCircDate(new Timestamp(System.currentTimeMillis()));
		// Reason code and quality grade come from the fixed info only when it is set; otherwise
		// they stay unset.
		if (uniqueItemFixedInfo != null)
		{
			history.setReasonCode(uniqueItemFixedInfo.getReasonCode());
			history.setQualityGrade(uniqueItemFixedInfo.getQualityGrade());
		}
		return history;
	}

	/**
	 * The history line of this item going out of stock in the business unit for the rag reason,
	 * now.
	 */
	public OutOfStockHistory makeOutOfStockHistory(BusinessUnit processedBusinessUnit, RagReason ragReason)
	{
		OutOfStockHistory history = new OutOfStockHistory();
		// Unlike the out-of-circulation history, this one records the processing business unit
		// passed in and the related customer.
		history.setUniqueitem(this);
		history.setProduct(product);
		history.setSizeDefinition(sizeDefinition);
		history.setRagReason(ragReason);
		history.setProcessedBusinessUnit(processedBusinessUnit);
		history.setCustomerOwned(customerOwned);
		history.setRelatedCustomer(relatedCustomer);
		history.setQuantity(1);
		// Stamped with the current clock time, not with any scan date of the item.
		history.setOutOfStockDate(new Timestamp(System.currentTimeMillis()));
		// Same rule as in the out-of-circulation history: without fixed info, the reason code and
		// grade stay unset.
		if (uniqueItemFixedInfo != null)
		{
			history.setReasoncode(uniqueItemFixedInfo.getReasonCode());
			history.setQualityGrade(uniqueItemFixedInfo.getQualityGrade());
		}
		return history;
	}

	/**
	 * Whether a name label can be printed for the item: the item's own layout or, failing that,
	 * the customer's.
	 */
	public boolean hasPrintNameLabelLayout(boolean customerHasNameLabelLayout)
	{
		// E.g. an item with no layout of its own still returns true when the caller says the
		// customer has one; the result is false only when both are missing.
		return nameLabelLayout != null || customerHasNameLabelLayout;
	}

	/**
	 * The modification of the item at the given position (1 based), or null.
	 */
	public UniqueItemModification getModification(short position)
	{
		// Position 1 reads index 0: with three modifications, position 3 returns the last one,
		// while 0, 4, a negative position or a null list give null.
		if (allUniqueItemModifications == null || position < 1 || position > allUniqueItemModifications.size())
			return null;
		// The cast relies on the raw list holding only UniqueItemModification objects; any other
		// element throws ClassCastException here.
		return (UniqueItemModification) allUniqueItemModifications.get(position - 1);
	}

	/**
	 * The dialog code under which the flag options of the scan type are kept (as the scan
	 * procedures read them), or null for a scan type without a flag dialog.
	 */
	public static String getDialogCodeForScanType(int scanType)
	{
		// Several scan types share one dialog code, e.g. 2, 15, 16 and 17 all give "OutScan"; any
		// number not listed, such as 5, 0 or a negative value, gives null.
		switch (scanType)
		{
			case 1:
				return "InScan";
			case 2:
			case 15:
			case 16:
			case 17:
				return "OutScan";
			case 3:
				return "RepairScan";
			case 4:
				return "RewashScan";
			case 6:
			case 14:
				return "CheckPointScan";
			case 7:
				return "ReturnToStock";
			case 13:
				return "ContainerInScan";
			case 18:
				return "DepositStockScan";
			case 19:
				return "SoilReceiving";
			case 20:
				return "OutscanSort";
			case 21:
			case 37:
				return "Presort";
			case 22:
				return "OutScanSortBatch";
			case 24:
				return "PickingScan";
			case 25:
				return "TreatmentScan";
			case 32:
				return "AssemblePackScan";
			case 34:
				return "SortDeviceScan";
			case 36:
				return "BagTagSortScan";
			default:
				return null;
		}
	}
}
