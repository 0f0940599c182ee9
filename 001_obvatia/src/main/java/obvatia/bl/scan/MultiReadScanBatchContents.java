/*
 * Records one item read into a multi-read scan batch: the batch it belongs to, the read id code
 * and secondary id, and the product, size, finishing, quality, customer, wearer and route data
 * resolved for it. It also holds a MultiReadExceptionReason, the Scan and UniqueItem records, an
 * unrelated loan, a sub-batch number, and flags for customer-owned, OR pack and pool items. Every
 * property is a plain getter and setter pair with no checks. The code that fills the row must keep
 * related values consistent, for example product and sizeDefinition.
 */
package obvatia.bl.scan;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class MultiReadScanBatchContents extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * All object references start null, so a row built with the no-arg constructor carries only
	 * defaults until the matching setters run.
	 */
	private Customer customer;
	private DistributionPoint distributionPoint;
	private FinishingMethod finishingMethod;
	/**
	 * The id code and secondaryID are plain strings with no format or null check here.
	 */
	private String idCode;
	private Route lastInRoute;
	/**
	 * lastIssueDate holds only a date, while lastScanTimestamp also keeps the time of day.
	 */
	private Date lastIssueDate;
	private Timestamp lastScanTimestamp;
	/**
	 * Null unless an exception reason was set for this read, so callers must check it before
	 * dereferencing.
	 */
	private MultiReadExceptionReason multiReadException;
	/**
	 * Points back to the owning batch; this class never registers itself with the batch, so the
	 * link exists in this direction only.
	 */
	private MultiReadScanBatch multiReadScanBatch;
	private Product product;
	private ProductListPerCustomer productListPerCustomer;
	private QualityGrade qualityGrade;
	private Scan scan;
	private String secondaryID;
	private SizeDefinition sizeDefinition;
	private Status status;
	private Stay stay;
	/**
	 * An int here, while MultiReadStackCheckStackContents keeps its sub-batch number as a String,
	 * so moving values between them needs a conversion.
	 */
	private int subBatchNumber;
	/**
	 * Keeps whatever int it is given; 0 until set.
	 */
	private int typePfMerchandise;
	private UniqueItem uniqueItem;
	private UnrelatedLoan unrelatedLoan;
	private WearerEmployment wearerEmployment;
	/**
	 * The three flags default to false and are independent of each other; nothing here stops more
	 * than one from being true.
	 */
	private boolean customerOwned;
	private boolean orPackItem;
	private boolean poolItem;

	/**
	 * Leaves every field at its default; the id constructor only passes the id on to
	 * PersistentObject.
	 */
	public MultiReadScanBatchContents()
	{
		super();
	}

	public MultiReadScanBatchContents(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public String getIDCode()
	{
		return idCode;
	}

	public void setIDCode(String idCode)
	{
		this.idCode = idCode;
	}

	public Route getLastInRoute()
	{
		return lastInRoute;
	}

	public void setLastInRoute(Route lastInRoute)
	{
		this.lastInRoute = lastInRoute;
	}

	public Date getLastIssueDate()
	{
		return lastIssueDate;
	}

	public void setLastIssueDate(Date lastIssueDate)
	{
		this.lastIssueDate = lastIssueDate;
	}

	public Timestamp getLastScanTimestamp()
	{
		return lastScanTimestamp;
	}

	public void setLastScanTimestamp(Timestamp lastScanTimestamp)
	{
		this.lastScanTimestamp = lastScanTimestamp;
	}

	public MultiReadExceptionReason getMultiReadException()
	{
		return multiReadException;
	}

	public void setMultiReadException(MultiReadExceptionReason multiReadException)
	{
		this.multiReadException = multiReadException;
	}

	public MultiReadScanBatch getMultiReadScanBatch()
	{
		return multiReadScanBatch;
	}

	public void setMultiReadScanBatch(MultiReadScanBatch multiReadScanBatch)
	{
		this.multiReadScanBatch = multiReadScanBatch;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public Scan getScan()
	{
		return scan;
	}

	public void setScan(Scan scan)
	{
		this.scan = scan;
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

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public Stay getStay()
	{
		return stay;
	}

	public void setStay(Stay stay)
	{
		this.stay = stay;
	}

	public int getSubBatchNumber()
	{
		return subBatchNumber;
	}

	public void setSubBatchNumber(int subBatchNumber)
	{
		this.subBatchNumber = subBatchNumber;
	}

	public int getTypePfMerchandise()
	{
		return typePfMerchandise;
	}

	public void setTypePfMerchandise(int typePfMerchandise)
	{
		this.typePfMerchandise = typePfMerchandise;
	}

	public UniqueItem getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	public UnrelatedLoan getUnrelatedLoan()
	{
		return unrelatedLoan;
	}

	public void setUnrelatedLoan(UnrelatedLoan unrelatedLoan)
	{
		this.unrelatedLoan = unrelatedLoan;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	/**
	 * The accessors spell "ORPackItem" in capitals, so JavaBeans introspection names the property
	 * ORPackItem, not orPackItem; the same applies to IDCode.
	 */
	public boolean isORPackItem()
	{
		return orPackItem;
	}

	public void setORPackItem(boolean orPackItem)
	{
		this.orPackItem = orPackItem;
	}

	public boolean isPoolItem()
	{
		return poolItem;
	}

	public void setPoolItem(boolean poolItem)
	{
		this.poolItem = poolItem;
	}
}
