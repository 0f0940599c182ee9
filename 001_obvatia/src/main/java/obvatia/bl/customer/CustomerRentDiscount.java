/*
 * A persisted rent discount for a customer's product list that extends GenericDiscount with a byte
 * rent type and two audit stages, creation and ratification. Each stage records the acting user as
 * a numeric ID and the moment as a Timestamp, and ratification also carries a start date.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;

public class CustomerRentDiscount extends GenericDiscount
{
	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer productListPerCustomer;
	/**
	 * As a byte, only values from -128 to 127 fit, and no check here limits it to particular rent
	 * types.
	 */
	private byte typeOfRent;
	private long creationUserID;
	private Timestamp creationTimestamp;
	/**
	 * Unlike the two Timestamp fields, this java.sql.Date is meant to hold only a day, with no
	 * time of day.
	 */
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;

	public CustomerRentDiscount()
	{
	}

	public CustomerRentDiscount(long id)
	{
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public byte getTypeOfRent()
	{
		return typeOfRent;
	}

	public void setTypeOfRent(byte typeOfRent)
	{
		this.typeOfRent = typeOfRent;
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
}
