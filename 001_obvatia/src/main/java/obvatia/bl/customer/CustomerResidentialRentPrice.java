package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class CustomerResidentialRentPrice extends GenericRentPrice
{
	private static final long serialVersionUID = 1L;

	private int typeOfRent;
	private long creationUserID;
	private Timestamp creationTimestamp;
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;
	private Product product;
	private FinishingMethod finishingMethod;
	private SizeDefinition sizeDefinition;
	private Customer customer;

	public CustomerResidentialRentPrice()
	{
	}

	public CustomerResidentialRentPrice(long id)
	{
		super(id);
	}

	public void setTypeOfRent(int typeOfRent)
	{
		this.typeOfRent = typeOfRent;
	}

	public void setCreationUserID(long creationUserID)
	{
		this.creationUserID = creationUserID;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}

	public void setRatificationStartDate(Date ratificationStartDate)
	{
		this.ratificationStartDate = ratificationStartDate;
	}

	public void setRatificationUserID(long ratificationUserID)
	{
		this.ratificationUserID = ratificationUserID;
	}

	public void setRatificationTimestamp(Timestamp ratificationTimestamp)
	{
		this.ratificationTimestamp = ratificationTimestamp;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}
}
