/*
 * Holds the complete stored state of one ragged garment. This covers its identifiers, its
 * placement from customer down to wearer employment, product and size, purchase and price data,
 * circulation counters, status and stay with their previous values, and the rag reason and time.
 * Because it implements IUniqueItem, IUniqueItemNonPool and IUniqueItemFixedInfo, one instance can
 * be handed to code written against any of those views. Each setter overwrites a single field and
 * each getter returns it unchanged. Related fields, such as a value and its Link variant or a
 * current value and its previous one, are kept in step only by callers.
 */
package obvatia.bl.scan;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;

public class RaggedItem extends PersistentObject implements IUniqueItem, IUniqueItemNonPool, IUniqueItemFixedInfo
{
	/**
	 * Fixed at 1 for Java serialization; changing it makes instances serialized under the old
	 * value fail to deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Raw ArrayList, so element types are not checked at compile time. The getter returns the
	 * stored list itself and the setter keeps the caller's list, so changes made through either
	 * reference are seen by both.
	 */
	private ArrayList allUniqueItemModifications;
	/**
	 * The class performs no lookups, so businessUnit, currency, customer and the other reference
	 * fields are held exactly as set and are null until then.
	 */
	private BusinessUnit businessUnit;
	private Currency currency;
	private Customer customer;
	/**
	 * The four day counters are plain ints with no range check. daysInCircPrevIssue and
	 * daysInStockPrevious are separate fields, not computed from the current counts, so moving a
	 * current count into its previous field is up to the caller.
	 */
	private int daysInCircPrevIssue;
	private int daysInCirculation;
	private int daysInStock;
	private int daysInStockPrevious;
	private Department department;
	/**
	 * distributionPoint and distributionPointLink are set independently: setting one neither
	 * clears nor updates the other. The same holds for the product, size definition and related
	 * customer pairs further down.
	 */
	private DistributionPoint distributionPoint;
	private DistributionPointLink distributionPointLink;
	/**
	 * java.sql.Date fields such as this one hold a day without a time of day, while the Timestamp
	 * fields keep both date and time.
	 */
	private Date endDateFullRent;
	private FinishingMethod finishingMethod;
	private Date firstIssueDate;
	private int garmentSequenceNumber;
	/**
	 * The first-use and last-use replacement prices are separate doubles; neither is derived from
	 * purchasePrice or from each other.
	 */
	private double histReplacementPriceFirstUse;
	private double histReplacementPriceLastUse;
	private WorkOrder issuedByWorkOrder;
	/**
	 * The last* fields form a second set of placement references beside the current ones. They
	 * hold only what was last set and are never copied automatically from customer, department or
	 * distribution point.
	 */
	private Customer lastCustomer;
	private Department lastDepartment;
	private DistributionPoint lastDistributionPoint;
	private DistributionPointLink lastDistributionPointLink;
	private Date lastIssueDate;
	private Date lastOnStockDate;
	private Timestamp lastScanDate;
	private WearerEmploymentLink lastWearerEmploymentLink;
	/**
	 * Held as a long, while the other counts in this class are ints.
	 */
	private long numberOfImages;
	private int numberOfIssues;
	/**
	 * An int rather than a boolean, so callers compare it to a number; a new item reads zero.
	 */
	private int poolItem;
	/**
	 * setStatus leaves prevStatus and statusChangeDate untouched, and setStay leaves prevStay and
	 * stayChangeDate untouched. A caller changing status or stay must set the previous value and
	 * the change time itself for them to stay consistent.
	 */
	private Status prevStatus;
	private Stay prevStay;
	/**
	 * primaryID and secondaryID are free strings with no format or null check here.
	 */
	private String primaryID;
	/**
	 * setProduct leaves productLink as it was; each of the pair is set and read on its own.
	 */
	private Product product;
	private ProductLink productLink;
	private Date purchaseDate;
	private PurchaseOrderLine purchaseOrderLine;
	/**
	 * A double held next to the currency reference; this class does no conversion between
	 * currencies.
	 */
	private double purchasePrice;
	private QualityGrade qualityGrade;
	private RagReason ragReason;
	/**
	 * ragTimestamp and ragReason are set separately, so an item can carry a reason without a time,
	 * or the reverse.
	 */
	private Timestamp ragTimestamp;
	private ReasonCode reasonCode;
	private Customer relatedCustomer;
	private CustomerLink relatedCustomerLink;
	/**
	 * repairsTotal, rewashTotal and washesTotal are totals this class never increments; callers
	 * set the new totals.
	 */
	private int repairsTotal;
	private int resValueCharged;
	/**
	 * residualValue is a double amount and resValueCharged an int, while residualValuePercentage
	 * is an untyped Object that callers must cast before use.
	 */
	private double residualValue;
	private Object residualValuePercentage;
	private int rewashTotal;
	private String secondaryID;
	private SizeDefinition sizeDefinition;
	private SizeDefinitionLink sizeDefinitionLink;
	private Status status;
	private Timestamp statusChangeDate;
	private Stay stay;
	private Timestamp stayChangeDate;
	private Supplier supplier;
	private String supplierDelNoteNumber;
	private UniqueItemBufferInfo uniqueItemBufferInfo;
	private int washesTotal;
	/**
	 * wearerEmployment, wearerEmploymentLink and lastWearerEmploymentLink are three independent
	 * references; setting the current employment does not record the previous link.
	 */
	private WearerEmployment wearerEmployment;
	private WearerEmploymentLink wearerEmploymentLink;
	/**
	 * Both flags default to false on a new instance.
	 */
	private boolean customerOwned;
	private boolean freeExtraGarment;

	/**
	 * Leaves all references null, all numbers zero and both flags false; the constructor fills in
	 * nothing.
	 */
	public RaggedItem()
	{
		super();
	}

	/**
	 * Passes the id to PersistentObject unchanged; every field of this class still starts at its
	 * default.
	 */
	public RaggedItem(long id)
	{
		super(id);
	}

	/**
	 * Returns the live list, not a copy, and null until setAllUniqueItemModifications is called.
	 */
	public ArrayList getAllUniqueItemModifications()
	{
		return allUniqueItemModifications;
	}

	public void setAllUniqueItemModifications(ArrayList allUniqueItemModifications)
	{
		this.allUniqueItemModifications = allUniqueItemModifications;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getDaysInCircPrevIssue()
	{
		return daysInCircPrevIssue;
	}

	public void setDaysInCircPrevIssue(int daysInCircPrevIssue)
	{
		this.daysInCircPrevIssue = daysInCircPrevIssue;
	}

	public int getDaysInCirculation()
	{
		return daysInCirculation;
	}

	public void setDaysInCirculation(int daysInCirculation)
	{
		this.daysInCirculation = daysInCirculation;
	}

	public int getDaysInStock()
	{
		return daysInStock;
	}

	public void setDaysInStock(int daysInStock)
	{
		this.daysInStock = daysInStock;
	}

	public int getDaysInStockPrevious()
	{
		return daysInStockPrevious;
	}

	public void setDaysInStockPrevious(int daysInStockPrevious)
	{
		this.daysInStockPrevious = daysInStockPrevious;
	}

	public Department getDepartment()
	{
		return department;
	}

	public void setDepartment(Department department)
	{
		this.department = department;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public DistributionPointLink getDistributionPointLink()
	{
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink)
	{
		this.distributionPointLink = distributionPointLink;
	}

	public Date getEndDateFullRent()
	{
		return endDateFullRent;
	}

	public void setEndDateFullRent(Date endDateFullRent)
	{
		this.endDateFullRent = endDateFullRent;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public Date getFirstIssueDate()
	{
		return firstIssueDate;
	}

	public void setFirstIssueDate(Date firstIssueDate)
	{
		this.firstIssueDate = firstIssueDate;
	}

	public int getGarmentSequenceNumber()
	{
		return garmentSequenceNumber;
	}

	public void setGarmentSequenceNumber(int garmentSequenceNumber)
	{
		this.garmentSequenceNumber = garmentSequenceNumber;
	}

	public double getHistReplacementPriceFirstUse()
	{
		return histReplacementPriceFirstUse;
	}

	public void setHistReplacementPriceFirstUse(double histReplacementPriceFirstUse)
	{
		this.histReplacementPriceFirstUse = histReplacementPriceFirstUse;
	}

	public double getHistReplacementPriceLastUse()
	{
		return histReplacementPriceLastUse;
	}

	public void setHistReplacementPriceLastUse(double histReplacementPriceLastUse)
	{
		this.histReplacementPriceLastUse = histReplacementPriceLastUse;
	}

	public WorkOrder getIssuedByWorkOrder()
	{
		return issuedByWorkOrder;
	}

	public void setIssuedByWorkOrder(WorkOrder issuedByWorkOrder)
	{
		this.issuedByWorkOrder = issuedByWorkOrder;
	}

	public Customer getLastCustomer()
	{
		return lastCustomer;
	}

	public void setLastCustomer(Customer lastCustomer)
	{
		this.lastCustomer = lastCustomer;
	}

	public Department getLastDepartment()
	{
		return lastDepartment;
	}

	public void setLastDepartment(Department lastDepartment)
	{
		this.lastDepartment = lastDepartment;
	}

	public DistributionPoint getLastDistributionPoint()
	{
		return lastDistributionPoint;
	}

	public void setLastDistributionPoint(DistributionPoint lastDistributionPoint)
	{
		this.lastDistributionPoint = lastDistributionPoint;
	}

	public DistributionPointLink getLastDistributionPointLink()
	{
		return lastDistributionPointLink;
	}

	public void setLastDistributionPointLink(DistributionPointLink lastDistributionPointLink)
	{
		this.lastDistributionPointLink = lastDistributionPointLink;
	}

	public Date getLastIssueDate()
	{
		return lastIssueDate;
	}

	public void setLastIssueDate(Date lastIssueDate)
	{
		this.lastIssueDate = lastIssueDate;
	}

	public Date getLastOnStockDate()
	{
		return lastOnStockDate;
	}

	public void setLastOnStockDate(Date lastOnStockDate)
	{
		this.lastOnStockDate = lastOnStockDate;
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

	public long getNumberOfImages()
	{
		return numberOfImages;
	}

	public void setNumberOfImages(long numberOfImages)
	{
		this.numberOfImages = numberOfImages;
	}

	public int getNumberOfIssues()
	{
		return numberOfIssues;
	}

	public void setNumberOfIssues(int numberOfIssues)
	{
		this.numberOfIssues = numberOfIssues;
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

	public ProductLink getProductLink()
	{
		return productLink;
	}

	public void setProductLink(ProductLink productLink)
	{
		this.productLink = productLink;
	}

	public Date getPurchaseDate()
	{
		return purchaseDate;
	}

	public void setPurchaseDate(Date purchaseDate)
	{
		this.purchaseDate = purchaseDate;
	}

	public PurchaseOrderLine getPurchaseOrderLine()
	{
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine)
	{
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public double getPurchasePrice()
	{
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice)
	{
		this.purchasePrice = purchasePrice;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public RagReason getRagReason()
	{
		return ragReason;
	}

	public void setRagReason(RagReason ragReason)
	{
		this.ragReason = ragReason;
	}

	public Timestamp getRagTimestamp()
	{
		return ragTimestamp;
	}

	public void setRagTimestamp(Timestamp ragTimestamp)
	{
		this.ragTimestamp = ragTimestamp;
	}

	/**
	 * Named getReasonCode with a capital C, while OutOfStockHistory uses getReasoncode for the
	 * same kind of value.
	 */
	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public Customer getRelatedCustomer()
	{
		return relatedCustomer;
	}

	public void setRelatedCustomer(Customer relatedCustomer)
	{
		this.relatedCustomer = relatedCustomer;
	}

	public CustomerLink getRelatedCustomerLink()
	{
		return relatedCustomerLink;
	}

	public void setRelatedCustomerLink(CustomerLink relatedCustomerLink)
	{
		this.relatedCustomerLink = relatedCustomerLink;
	}

	public int getRepairsTotal()
	{
		return repairsTotal;
	}

	public void setRepairsTotal(int repairsTotal)
	{
		this.repairsTotal = repairsTotal;
	}

	public int getResValueCharged()
	{
		return resValueCharged;
	}

	public void setResValueCharged(int resValueCharged)
	{
		this.resValueCharged = resValueCharged;
	}

	public double getResidualValue()
	{
		return residualValue;
	}

	public void setResidualValue(double residualValue)
	{
		this.residualValue = residualValue;
	}

	public Object getResidualValuePercentage()
	{
		return residualValuePercentage;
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

	public SizeDefinitionLink getSizeDefinitionLink()
	{
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink)
	{
		this.sizeDefinitionLink = sizeDefinitionLink;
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

	public Supplier getSupplier()
	{
		return supplier;
	}

	public void setSupplier(Supplier supplier)
	{
		this.supplier = supplier;
	}

	public String getSupplierDelNoteNumber()
	{
		return supplierDelNoteNumber;
	}

	public void setSupplierDelNoteNumber(String supplierDelNoteNumber)
	{
		this.supplierDelNoteNumber = supplierDelNoteNumber;
	}

	public UniqueItemBufferInfo getUniqueItemBufferInfo()
	{
		return uniqueItemBufferInfo;
	}

	public void setUniqueItemBufferInfo(UniqueItemBufferInfo uniqueItemBufferInfo)
	{
		this.uniqueItemBufferInfo = uniqueItemBufferInfo;
	}

	public int getWashesTotal()
	{
		return washesTotal;
	}

	public void setWashesTotal(int washesTotal)
	{
		this.washesTotal = washesTotal;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public WearerEmploymentLink getWearerEmploymentLink()
	{
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink)
	{
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public boolean isFreeExtraGarment()
	{
		return freeExtraGarment;
	}

	public void setFreeExtraGarment(boolean freeExtraGarment)
	{
		this.freeExtraGarment = freeExtraGarment;
	}
}
