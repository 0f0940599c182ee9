/*
 * Persistent return-rent record for a unique item. The customer, item and wearer employment are
 * held as link objects, and the finishing method, product and size as full objects. It also keeps
 * the rent year and week, a type code, an out-of-circulation date and an end date. Every field is
 * set on its own, and nothing validates or derives values.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class UniqueItemReturnRent extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private CustomerLink customerLink;
	private Date endDateReturnRent;
	private FinishingMethod finishingMethod;
	private Date outofcircDate;
	/**
	 * Year and week are separate ints with no range check, and nothing ties them to the end or
	 * out-of-circulation dates. A new record reads 0 for both.
	 */
	private int rentWeek;
	private int rentYear;
	/**
	 * A bare int type code; 0 until set.
	 */
	private int returnRentType;
	/**
	 * Refers to the item through a UniqueItemLink, which carries its primary ID, planned delivery
	 * date and customer-owned flag rather than the full item.
	 */
	private UniqueItemLink uniqueItemLink;
	private WearerEmploymentLink wearerEmploymentLink;
	private Product product;
	private SizeDefinition sizeDefinition;

	public UniqueItemReturnRent()
	{
		super();
	}

	public UniqueItemReturnRent(long id)
	{
		super(id);
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	public Date getEndDateReturnRent()
	{
		return endDateReturnRent;
	}

	public void setEndDateReturnRent(Date endDateReturnRent)
	{
		this.endDateReturnRent = endDateReturnRent;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public Date getOutofcircDate()
	{
		return outofcircDate;
	}

	public void setOutofcircDate(Date outofcircDate)
	{
		this.outofcircDate = outofcircDate;
	}

	public int getRentWeek()
	{
		return rentWeek;
	}

	public void setRentWeek(int rentWeek)
	{
		this.rentWeek = rentWeek;
	}

	public int getRentYear()
	{
		return rentYear;
	}

	public void setRentYear(int rentYear)
	{
		this.rentYear = rentYear;
	}

	public int getReturnRentType()
	{
		return returnRentType;
	}

	public void setReturnRentType(int returnRentType)
	{
		this.returnRentType = returnRentType;
	}

	public UniqueItemLink getUniqueItemLink()
	{
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink)
	{
		this.uniqueItemLink = uniqueItemLink;
	}

	public WearerEmploymentLink getWearerEmploymentLink()
	{
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink)
	{
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}
}
