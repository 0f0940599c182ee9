/*
 * A persistent bundle of unique items with its own ID, product, size, finishing method, customer,
 * distribution point, status, stay, counts and dates, plus the items added to it. The item list
 * grows only through addUniqueItem. A UniqueItem can point back to its bundle through
 * setUniqueBundle, and UniqueBundleItemLink records join the two with a scan time.
 */
package obvatia.bl.scan;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class UniqueBundle extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * There is no setter: the list is null until the first addUniqueItem call, and
	 * getAllUniqueItems hands out this live list, not a copy.
	 */
	private ArrayList allUniqueItems;
	private String contentsType;
	private Date creationDate;
	private Customer customer;
	private long deliveryNoteNumber;
	private FinishingMethod finishingMethod;
	/**
	 * Like quantity and deliveryNoteNumber, this is a primitive that reads 0 until set; none of
	 * them is checked against the item list's size or against each other.
	 */
	private int maxQuantity;
	private Date outscanDate;
	private String primaryID;
	private Product product;
	private int quantity;
	private SizeDefinition sizeDefinition;
	private BusinessUnit businessUnit;
	private DistributionPoint distributionPoint;
	private Status status;
	private Stay stay;

	public UniqueBundle()
	{
		super();
	}

	public UniqueBundle(long id)
	{
		super(id);
	}

	/**
	 * Null before any item is added, so callers must check before iterating.
	 */
	public ArrayList getAllUniqueItems()
	{
		return allUniqueItems;
	}

	public String getContentsType()
	{
		return contentsType;
	}

	public void setContentsType(String contentsType)
	{
		this.contentsType = contentsType;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public long getDeliveryNoteNumber()
	{
		return deliveryNoteNumber;
	}

	public void setDeliveryNoteNumber(long deliveryNoteNumber)
	{
		this.deliveryNoteNumber = deliveryNoteNumber;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public int getMaxQuantity()
	{
		return maxQuantity;
	}

	public void setMaxQuantity(int maxQuantity)
	{
		this.maxQuantity = maxQuantity;
	}

	public Date getOutscanDate()
	{
		return outscanDate;
	}

	public void setOutscanDate(Date outscanDate)
	{
		this.outscanDate = outscanDate;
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

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public void setStay(Stay stay)
	{
		this.stay = stay;
	}

	/**
	 * The list is created on first use, so a bundle with no items still accepts additions; adding
	 * the same item twice stores it twice, and a null is stored as well.
	 */
	public void addUniqueItem(UniqueItem uniqueItem)
	{
		if (allUniqueItems == null)
			allUniqueItems = new ArrayList();
		allUniqueItems.add(uniqueItem);
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public Status getStatus()
	{
		return status;
	}

	public Stay getStay()
	{
		return stay;
	}
}
