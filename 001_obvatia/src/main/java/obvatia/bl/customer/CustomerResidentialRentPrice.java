/*
 * Holds one residential rent price of a customer as a plain data object. Beyond what
 * GenericRentPrice carries, it ties the price to a customer, a product, a finishing method and a
 * size definition. It also records who created the price and when, plus the ratification start
 * date, user and time. Both constructors leave every field declared here at its Java default (zero
 * IDs, null references), so callers fill them through the setters. The id constructor only passes
 * the key up to the superclass.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class CustomerResidentialRentPrice extends GenericRentPrice
{
	private static final long serialVersionUID = 1L;

	/**
	 * User IDs are plain longs, so an unset creation or ratification user reads as 0.
	 */
	private long creationUserID;
	private Timestamp creationTimestamp;
	/**
	 * This is a java.sql.Date, which holds only the day; the two Timestamp fields also keep a time
	 * of day.
	 */
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;
	/**
	 * Product, finishing method and size are held as objects rather than IDs, and each stays null
	 * until its setter is called.
	 */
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

	public long getCreationUserID()
	{
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID)
	{
		this.creationUserID = creationUserID;
	}

	public Timestamp getCreationTimestamp()
	{
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}

	public Date getRatificationStartDate()
	{
		return ratificationStartDate;
	}

	public void setRatificationStartDate(Date ratificationStartDate)
	{
		this.ratificationStartDate = ratificationStartDate;
	}

	public long getRatificationUserID()
	{
		return ratificationUserID;
	}

	public void setRatificationUserID(long ratificationUserID)
	{
		this.ratificationUserID = ratificationUserID;
	}

	public Timestamp getRatificationTimestamp()
	{
		return ratificationTimestamp;
	}

	public void setRatificationTimestamp(Timestamp ratificationTimestamp)
	{
		this.ratificationTimestamp = ratificationTimestamp;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}
}
