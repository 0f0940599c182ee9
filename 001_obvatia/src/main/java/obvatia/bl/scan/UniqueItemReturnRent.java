package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.FinishingMethod;

public class UniqueItemReturnRent extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private CustomerLink customerLink;
	private Date endDateReturnRent;
	private FinishingMethod finishingMethod;
	private Date outofcircDate;
	private Object product;
	private int rentWeek;
	private int rentYear;
	private int returnRentType;
	private Object sizeDefinition;
	private UniqueItemLink uniqueItemLink;
	private WearerEmploymentLink wearerEmploymentLink;

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	public void setEndDateReturnRent(Date endDateReturnRent)
	{
		this.endDateReturnRent = endDateReturnRent;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public void setOutofcircDate(Date outofcircDate)
	{
		this.outofcircDate = outofcircDate;
	}

	public void setProduct(Object product)
	{
		this.product = product;
	}

	public void setRentWeek(int rentWeek)
	{
		this.rentWeek = rentWeek;
	}

	public void setRentYear(int rentYear)
	{
		this.rentYear = rentYear;
	}

	public void setReturnRentType(int returnRentType)
	{
		this.returnRentType = returnRentType;
	}

	public void setSizeDefinition(Object sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink)
	{
		this.uniqueItemLink = uniqueItemLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink)
	{
		this.wearerEmploymentLink = wearerEmploymentLink;
	}
}
